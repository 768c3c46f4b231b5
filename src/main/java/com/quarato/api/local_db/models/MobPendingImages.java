package com.quarato.api.local_db.models;

/**
 * One photo waiting to be uploaded: its row id, the file path and the news id it belongs to.
 */
public class MobPendingImages {
    private int id;
    private String route;
    private int mobId;

    public MobPendingImages(int id, String route, int mobId) {
        this.id = id;
        this.route = route;
        this.mobId = mobId;
    }

    public int getId() {
        return id;
    }

    public String getRoute() {
        return route;
    }

    public int getMobId() {
        return mobId;
    }
}
