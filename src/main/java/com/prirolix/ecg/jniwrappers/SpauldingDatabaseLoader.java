package com.prirolix.ecg.jniwrappers;

import com.prirolix.ecg.interfaces.SpauldingDisposable;

/**
 * This class wraps the native loader that fills the database from JSON and
 * loads the list of sites.
 */

public class SpauldingDatabaseLoader implements SpauldingDisposable {
    /**
     * Handle to the native loader; it is zero until Init returns and is then passed to every
     * native Load call.
     */
    private long ptr = 0;

    /**Construct a new DatabaseLoader
     */
    public SpauldingDatabaseLoader() {
        // Init runs in the constructor, so each instance owns one native loader from creation
        // until dispose.
        ptr = Init();
    }

    /**Load a new database from JSON
     * @param databaseJSON the JSON to load the database from
     * @param listener listener passed to the native loader
     * @return success
     */
    public boolean LoadDatabase(String databaseJSON, Object listener){
        // All three Load methods forward the stored handle, so none of them should be called once
        // dispose has run.
        return LoadDatabase(ptr, databaseJSON, listener);
    }

    /**This function is used to load the local copy of the database and enable
     * the application for offline ECG acquisition.
     * @return success
     */
    public boolean LoadOfflineDatabase(Object listener){
        return LoadOfflineDatabase(ptr, listener);
    }

    /**Load a new site list from the json site list given by the server
     * @param siteList used to configure the new database
     * @return success
     */
    public boolean LoadSiteList(String siteList, Object listener){
        return LoadSiteList(ptr, siteList, listener);
    }
    /**Destroy the native object associated with this class*/
    public void dispose(){
        // ptr keeps its old value after Uninit, so dispose does not stop later Load calls from
        // passing it on.
        Uninit();
    }

    /**
     * The possible results of loading the database
     */
    public enum ESpauldingDatabaseLoadStatus {
        /**
         * These are the possible outcomes of a load, but the Java Load methods return only a
         * boolean, never one of these values.
         */
        SP_DB_LD_OK,
        SP_DB_LD_INVALIDCREDENTIALS,
        SP_DB_LD_VERSION_INCOMPAT,
        SP_DB_LD_NO_ACTIVE_SITES,
        SP_DB_LD_INVALID_JSON,
        SP_DB_LD_OTHER_ERROR,
        SP_DB_LD_NOT_LOADED
    }

    /**Attempts to create a DatabaseLoader object and return it's pointer*/
    private native long Init();

    /**Get rid of the DatabaseLoader object associated with this class*/
    private native void Uninit();

    private native boolean LoadDatabase(long ptr, String databaseJSON, Object listener);
    
    private native boolean LoadOfflineDatabase(long ptr, Object listener);

    private native boolean LoadSiteList(long ptr, String siteListJSON, Object listener);
}
