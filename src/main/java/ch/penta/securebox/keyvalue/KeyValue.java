/*
 * Mutable pair of a string key and a string value. It can be filled by the two-argument
 * constructor, or by the setters after the empty constructor.
 */
package ch.penta.securebox.keyvalue;

public class KeyValue {
    private String value;
    private String key;

    public KeyValue() {

    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public KeyValue (String key, String value){
        this.key = key;
        this.value = value;
    }
}
