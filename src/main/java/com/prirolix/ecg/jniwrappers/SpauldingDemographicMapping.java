/*
 * Plain data holder with public fields and an empty constructor, describing one demographic field:
 * its type, name flags, search and result flags, validation settings, label and choices.
 */
package com.prirolix.ecg.jniwrappers;

public class SpauldingDemographicMapping {
    public enum ESpauldingFieldType
    {
        DATE,
        CHAR,
        NUMBER
    }

    public enum ESpauldingDemographicType
    {
        SUBJECT,
        ECG,
        ORDER
    }

    public int ID;
    public int demographicTypeName;
    public String demographicTypeNameString; 
    public String fieldEnumType;
    public boolean firstNameField; 

    public boolean lastNameField;
    public boolean dobField;
    public boolean primaryField;
    public boolean referredByField;
    public boolean requiredByField;
    public String demographicEnumType;
    public boolean searchable; 
    public boolean resultable; 
    public boolean required;
    public int fieldTypeName;
    public String fieldTypeNameString;
    public String regex; 
    public String pattern;
    public String defaultValue;
    public int rangeMin;
    public int rangeMax;
    public int ordinal; 
    public String label;
    /**
     * The choices array and choicesString are separate fields, and this class does not derive one
     * from the other.
     */
    public String[] choices;
    public String choicesString;
    public String className;
    public String validationScript;
    /**
     * The empty constructor leaves every field at its Java default: zero, false or null.
     */
    public SpauldingDemographicMapping()
    {
    }
}
