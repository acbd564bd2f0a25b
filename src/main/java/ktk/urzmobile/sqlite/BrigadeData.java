/*
 * Holds one named record with a latitude/longitude position and a date-time string, set once in
 * the constructor and read through getters.
 */
package ktk.urzmobile.sqlite;

public class BrigadeData {

    private int id;
    private String name;
    private double lat;
    private double lng;
    private String dt;

    public BrigadeData(int _id, String _name, double _lat, double _lng, String _dt) {
        this.id = _id;
        this.name = _name;
        this.lat = _lat;
        this.lng = _lng;
        this.dt = _dt;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the name given to the constructor.
     */
    public String getEmplName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getDateTime() {
        return dt;
    }

}
