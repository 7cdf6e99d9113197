/*
 * Read-only holder of a car's registration, mileage, name and text, all kept as strings; the class
 * itself never assigns these fields.
 */
package pk.ixvator.api;

public class Car {
    private String registration;
    private String mileage;
    private String name;
    private String text;

    public String getRegistration() {
        return this.registration;
    }

    public String getMileage() {
        return this.mileage;
    }

    public String getName() {
        return this.name;
    }

    public String getText() {
        return this.text;
    }
}
