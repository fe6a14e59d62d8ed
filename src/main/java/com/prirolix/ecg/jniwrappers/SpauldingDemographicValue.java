package com.prirolix.ecg.jniwrappers;

/**
 * Pairs a stored value with the mapping that describes its field; all fields start as null or
 * zero.
 */
public class SpauldingDemographicValue {
	/** The ID of the demographic value */
    public int ID;
    /** The string associated to this value if it has one*/
    public String value;
    /** The mapping for this demographic value */
    public SpauldingDemographicMapping mapping;
    /**Constructor for this class*/
    public SpauldingDemographicValue()
    {
    }

}
