package com.htc.lib2.opensense.social;

/**
 * One sync type a plug-in offers the social host: a stream the user can pick, such as a list.
 */
public class SyncItem {
    private String id;
    private String name;
    private String packageName;
    private String syncType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }
}
