/*
 * Public-field holder for one site's details, returned keyed by name from GetSiteNames.
 */
package com.prirolix.ecg.jniwrappers;

public class SpauldingSiteListEntry
{
    public String databaseURL;
    public boolean active;
    public String status;
    public String minimumVersion;
    public String message;
}
