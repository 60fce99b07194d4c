/*
 * Simple XML maps one metadata set element of a reply onto this object, ignoring elements it does
 * not declare. The set's own values are read through plain getters, while getAttributes turns the
 * inline attribute elements into MetadataAttribute rows that each carry the set id and whether the
 * set is writable.
 */
package ch.penta.securebox.retrofit.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One metadata set of an item (metadatasetvalue) or one set that can be added (metadataset): id,
 * name, description, type and write flag, followed by its attribute elements. Absent or empty
 * strings read as "", absent numbers as 0.
 */
@Root( strict = false )
public class MetadataValue {
    /**
     * Copied into every row built by getAttributes as that row's set id.
     */
    @Element( required = false )
    private String id = "";

    @Element( required = false )
    private String name = "";

    @Element( required = false )
    private String description = "";

    @Element( name = "type", required = false )
    private int setType;

    /**
     * 1 when the set's values may be changed; its attributes are editable only then.
     */
    @Element( required = false )
    private int write;

    /**
     * inline = true reads attribute elements that sit directly under the set, with no wrapping
     * list element around them.
     */
    @ElementList( entry = "attribute", inline = true, required = false )
    private List<Attribute> attributes = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getSetType() {
        return setType;
    }

    public int getWrite() {
        return write;
    }

    /**
     * Counts the parsed attribute elements without building any rows.
     */
    public int getTotalAttributes() {
        return attributes.size();
    }

    /**
     * The attribute rows of this set, in reply order, each carrying this set's id.
     */
    public List<MetadataAttribute> getAttributes() {
        // A new list of new rows is built on every call.
        List<MetadataAttribute> rows = new ArrayList<>();
        for (Attribute attribute : attributes) {
            // Arguments go in the order attribute id, name, description, value, datatype,
            // enumvalues; value comes before datatype here, unlike the field order in Attribute.
            rows.add(new MetadataAttribute(attribute.attributeid, attribute.name, attribute.description,
                    attribute.value, attribute.datatype, attribute.enumvalues, write == 1, id));
        }
        return rows;
    }

    /**
     * datatype "5" is a date, "6" and "9" pick from the comma-separated enumvalues, "7" holds
     * comma-separated tags.
     */
    @Root( strict = false )
    public static class Attribute {
        @Element( required = false )
        private String attributeid = "";

        @Element( required = false )
        private String name = "";

        @Element( required = false )
        private String description = "";

        @Element( required = false )
        private String datatype = "";

        @Element( required = false )
        private String value = "";

        @Element( required = false )
        private String enumvalues = "";
    }
}
