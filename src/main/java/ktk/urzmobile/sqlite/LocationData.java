/*
 * Holds one location row as read from the database, with no setters, so its values are fixed at
 * construction. The GPS sender reads them to build each server call and passes the object back to
 * delete the row.
 */
package ktk.urzmobile.sqlite;

/**
 * A stored location row; time is in Unix seconds.
 */
public class LocationData {

    private long id;
    /**
     * Kept as a double; the sender cuts it to whole seconds.
     */
    private double time;
    private double lat;
    private double lng;
    private double accuracy;
    private float speed;
    private float azimuth;
    private String provider;

    public LocationData(long _id, double _time, double _lat, double _lng, double _accuracy, float _speed,
            float _azimuth, String _provider) {
        this.id = _id;
        this.time = _time;
        this.lat = _lat;
        this.lng = _lng;
        this.accuracy = _accuracy;
        this.speed = _speed;
        this.azimuth = _azimuth;
        this.provider = _provider;
    }

    public long getId() {
        return id;
    }

    public double getTime() {
        return time;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public String getProvider() {
        return provider;
    }

}
