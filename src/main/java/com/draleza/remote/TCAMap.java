package com.draleza.remote;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
* Data structure used to hold entries passed to and from TCARemoteComponent
* classes. This class extends java.util.HashMap to provide the basic storage
* mechanism. Only the parameters defined when the map is created can be set,
* and keys are converted to lower case before they are compared.
* <pre>
* <code>
*    // Extract a value in the context
*    String userName = context.getString("user_name");
* 
*    // Set a value in the context
*    context.putInt("last_count", 1);
* </code>
* </pre>
*/
public class TCAMap extends HashMap {
    private Object[] keys;
    private int items;
    private Logger logger;
    private static SimpleDateFormat tcaDateFormat = new SimpleDateFormat("yyyyMMdd");

    /** Date that will be stored a "null" */
    static final String NULL_DATE = "00000000";

    static final int CHAR_TYPE = 1;
    static final int NUM_TYPE  = 2;
    static final int DATE_TYPE = 3;
    static final int BOOL_TYPE = 4;
    static final int BIN_TYPE  = 5;

    private void initFields() {
        logger = Logger.getReference();
    }

    TCAMap(String cmd) {
        initFields();
        StringTokenizer st = new StringTokenizer(cmd, ";");
        items = Integer.parseInt(st.nextToken());
        keys = new Object[items];
        for (int i = 0; i < items; i++) {
            String name = st.nextToken().toLowerCase();
            Item item = new Item(Integer.parseInt(st.nextToken()),
                                 Integer.parseInt(st.nextToken()),
                                 Integer.parseInt(st.nextToken()));
            keys[i] = name;
            item.clearValue(); // set default values on or off,zero or date
            logger.log(Logger.DEBUG, "TCAMap: Adding "+name+" as "+item.type);
            super.put(name, item);
        }
    }

    public Object clone() {
        try {
            // create new copy of this object
            TCAMap copy = (TCAMap)super.clone();

            // copy all the items in this map to the new one as well
            Iterator iter = copy.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                entry.setValue(((Item)entry.getValue()).clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            logger.log(Logger.ERROR, "Help! Error cloning TCAMap");
        }
        return null;
    }

    /** Gets the value associated with the key for Boolean object
        @param key Key for parameter value
        @return Boolean object associated with key
    */
    public boolean getBoolean(Object key) {
        if (getInt(key) == 0) return false;
        else return true;
    }

    /** Gets the value associated with the key for int object
        @param key Key for parameter value
        @return Integer object associated with key
    */
    public int getInt(Object key) {
        return Integer.parseInt(this.getString(key));
    }

    /** Gets the value associated with the key for double object
        @param key Key for parameter value
        @return Double object associated with key
    */
    public double getDouble(Object key) {
        return Double.parseDouble(this.getString(key));
    }

    /**
    * Gets the value associated with the key for date object. If null is stored
    * as the value then this method returns null
    * @param key Key for parameter value
    * @return Date object associated with key or <code>null</code> if the value
    *         is "null"
    */
    public Date getDate(Object key) {
        String value = this.getString(key);
        if (value.equals(NULL_DATE)) return null;
        try {
            return tcaDateFormat.parse(value);
        } catch (ParseException e) {
            logger.log(Logger.ERROR, "Failed to parse "+value+" as date.");
        }
        return null;
    }

    /** Gets the value associated with the key for string object
        @param key Key for parameter value
        @return String object associated with key
    */
    public String getString(Object key) {
        Item item = (Item)this.get(key);
        return item.getValue();
    }

    // Access by parameter index
    public String getString(int i) {
        return ((Item)this.get(i)).getValue();
    }

    /** Puts the Boolean value object into the map with the given String key
        @param key Key to insert the value under
        @param value boolean value to store in map
    */
    public void putBoolean(Object key, boolean value) {
        if (value) this.putInt(key, 1);
        else this.putInt(key, 0);
    }

    /** Puts the Integer value object into the map with the given String key
        @param key Key to insert the value under
        @param value Integer value to store in map
    */
    public void putInt(Object key, int value) { 
        this.putString(key, Integer.toString(value));
    }

    /** Puts the Double value object into the map with the given String key
        @param key Key to insert the value under
        @param value Double value to store in map
    */
    public void putDouble(Object key, double value) {
        this.putString(key, Double.toString(value));
    }

    /** Puts the Date value object into the map with the given String key
        @param key Key to insert the value under
        @param date Date value to store in map
    */
    public void putDate(Object key, Date date) {
        if (date == null) this.putString(key, NULL_DATE);
        else this.putString(key, tcaDateFormat.format(date));
    }

    /** Puts the String value object into the map with the given String key
        @param key Key to insert the value under
        @param value String value to store in map
    */
    public void putString(Object key, String value) {
        // get the item being replaced
        Item item = (Item)this.get(key);
        if (value.length() == 0) {
            item.clearValue();
        } else {
            item.setValue(value);
        }

        put(key, item);
    }

    // Access by parameter index
    public void putString(int i, String value) {
        Item item = (Item)this.get(i);
        if (value.length() == 0) {
            item.clearValue();
        } else {
            item.setValue(value);
        }

        put(i, item);
    }

    /** Checks whether this Map can store the key after converting in to
    * a string by using the toString() method
    * @param key The key to check for
    * @return <code>true</code> if the map contains the key otherwise
    *         <code>false</code>
    */
    public boolean containsKey(Object key) {
        return super.containsKey(key.toString().toLowerCase());
    }

    public Object get(Object key) {
        return super.get(key.toString().toLowerCase());
    }

    /** Inserts special <code>TCAMap.Item</code> object into this Map
        @param key The key to insert, converted to String using toString() method
        @param value The value object to insert, this object must be of type <code>TCAMap.Item</code>
        @return The old value being overwritten
    */
    public Object put(Object key, Object value) {
        if (!(value instanceof Item)) 
            throw new UnsupportedOperationException("TCAMap only holds 'Item' types");

        // get the lower case version of the key
        String k = key.toString().toLowerCase();

        if (containsKey(k)) {
            logger.log(Logger.DEBUG, "TCAMap: Setting "+k+" to ["+value+"]");
            return super.put(k, value);
        }
        throw new UnsupportedOperationException("Parameter "+k+" not allowed");
    }

    // Removing objects from the map is not required for this class and
    // therefore not implemented
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }
    // See remove(Object) above
    public void putAll(Map t) {
        throw new UnsupportedOperationException();
    }
    // See remove(Object) above
    public void clear() {
        throw new UnsupportedOperationException();
    }

    void clearValues() {
        // get iterator over keys
        Iterator iter = this.keySet().iterator();
        while (iter.hasNext()) {
            Item item = (Item)this.get(iter.next());
            item.clearValue();
        }
    }

    Object put(int i, Object value) { return put(keys[i], value); }
    Object get(int i) { return get(keys[i]); }

    public int recordLength() {
        int len = 0;
        for (int i = 0; i < items; i++) {
            len += this.getString(i).length()+1;
        }
        return len;
    }

    class Item implements Cloneable {
        private int type, prec, scale;
        private String value;

        public Item(int type, int prec, int scale) {
                this.type = type;
                this.prec = prec;
                this.scale = scale;
                clearValue();
        }

        public String toString() {
                return value;
        }

        public String getValue() {
                return value;
        }

        public void setValue(String value) {
                this.value = value;
        }

        public void clearValue() {
                switch (type) {
                case NUM_TYPE: // fall through to handle others
                case BOOL_TYPE:
                        setValue("0");
                        break;
                case DATE_TYPE:
                        setValue("19010101");
                        break;
                default:
                        setValue("");
                        break;
                }
        }

        public Object clone() throws CloneNotSupportedException {
            // create new instance of this object
            Item other = (Item)super.clone();

            // copy the value string as well
            other.setValue(new String(this.getValue()));
            return other;
        }
    }
}
