package com.prirolix.ecg.jniwrappers;

/**
 * This class is built to be identical in name and variables to the C++ Visit object,
 * to handle JNI <--> CPP data model sync automatically.
 */
public class SpauldingVisit
{
    public int ID;
    public String description;
    public int ordinal;
    public boolean test;
    public boolean unscheduled;
    public boolean defaultSelection;

    /**
     * Lists show the description. A null description makes this return null.
     */
    @Override
    public String toString()
    {
        return description;
    }
}
