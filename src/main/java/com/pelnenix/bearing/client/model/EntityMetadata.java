package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Entity Metadata provides a simple way for getting View -> Entity table mappings and also Entity->Model class mappings.
 */
public class EntityMetadata {

    private static final String TAG = EntityMetadata.class.getSimpleName();

    /**
     * These caches are static and shared by all callers; only initializeClass is synchronized.
     */
    private static final HashMap<Class<? extends IJSONSerializable>, String> tableNamesForClasses = new HashMap<Class<? extends IJSONSerializable>, String>();

    private static final LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>> propertyNamesAndTypesForClasses = new LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>>();

    private static final Hashtable<String, String> tableViewMappings = new Hashtable<String, String>();

    private static final HashMap<String, MdEntity> metadataCache = new HashMap<String, MdEntity>();

    private static final java.util.Map<String, String> classToTableNameMap = new HashMap<String, String>();

    static {
        // Fallback table names for classes that have no cached metadata
        classToTableNameMap.put("Person", "people");
        classToTableNameMap.put("Activity", "activities");
    }

    /**
     * @param tableName String
     * @return the cached MdEntity for the table name, or null
     */
    public static MdEntity metadataForTableName(String tableName) {
        return metadataCache.get(tableName);
    }

    /**
     * @param tableName String
     * @return Java model class basename for the passed-in DB table basename
     */
    public static String modelClassNameForTableName(String tableName) {
        return relativeClassForTableName(tableName, true);
    }

    /**
     * Returns the class basename of the model class for the passed-in database table basename
     *
     * @param tableName      the table basename
     * @param logLookupError true if errors should be logged
     * @return the computed class basename
     */
    public static String relativeClassForTableName(String tableName, boolean logLookupError) {
        // Returns null when no metadata exists; the derived name is used only when metadata exists
        // but has no class name.
        MdEntity theEntity = metadataForTableName(tableName);
        String classBaseName = null;
        if (theEntity != null) {
            classBaseName = theEntity.getModelClassBaseName();
            if (classBaseName == null) {
                classBaseName = deriveClassNameFromTableName(tableName);
            }
        } else if (logLookupError) {
            CCLogger.error("EntityMetadata:relativeClassForTableName failed to get metadata for " + tableName);
        }

        return classBaseName;
    }

    public Class<? extends SyncObject> getModelClassForTableName(String tableName) {
        return modelClassForTableName(tableName);
    }

    /**
     * Returns the model class for the passed-in database table basename
     *
     * @param tableName basename
     * @return the class
     */
    public static Class<? extends SyncObject> modelClassForTableName(String tableName) {
        return modelClassForTableName(tableName, true);
    }

    /**
     * Returns the model class for the passed-in database table basename.  Optionally permits control of logging in case of lookup failure.
     *
     * @param tableName      basename
     * @param logLookupError true if errors should be logged
     * @return the class
     */
    public static Class<? extends SyncObject> modelClassForTableName(String tableName, boolean logLookupError) {
        // Hands the name, possibly null, on to ClassUtility, whose result is cast unchecked to a
        // SyncObject class.
        String relativeClassName = relativeClassForTableName(tableName, logLookupError);

        // "Activity" entities are modelled by the Session class
        if (!TextUtils.isEmpty(relativeClassName) && relativeClassName.equals("Activity")) {
            relativeClassName = Session.class.getSimpleName();
        }

        Class<?> theClass = ClassUtility.classWithRelativeString(relativeClassName);
        if (theClass == null) {
            theClass = null;
        }
        return (Class<? extends SyncObject>) theClass;
    }

    /**
     * Turns a table name into a singular CamelCase name, e.g. "custom_list_items" to
     * "CustomListItems" to "CustomListItem", and "activities" to "Activity".
     */
    public static String deriveClassNameFromTableName(String tableName) {
        String result;
        if (tableName != null && tableName.length() > 0) {
            StringBuilder buffer = new StringBuilder(tableName);
            buffer.setCharAt(0, Character.toUpperCase(buffer.charAt(0)));
            int bufferLength = buffer.length();
            // The length shrinks as each underscore is removed so the loop stays within the
            // buffer, and the letter after each underscore is uppercased.
            for (int i = 0; i < bufferLength; i++) {
                if (buffer.charAt(i) == '_') {
                    buffer.deleteCharAt(i);
                    buffer.setCharAt(i, Character.toUpperCase(buffer.charAt(i)));
                    bufferLength--;
                }
            }
            bufferLength = buffer.length();
            // handle plurals that end in 's', principally drop the 's' if present
            // and transform 'ies' ending to 'y'.
            char[] ending = new char[3];
            // Needs at least three characters after underscores are removed; shorter names make
            // getChars throw.
            buffer.getChars(bufferLength - 3, bufferLength, ending, 0);
            String endingString = new String(ending);
            if ("ies".equals(endingString)) {
                buffer.delete(bufferLength - 3, bufferLength);
                buffer.insert(buffer.length(), 'y');
            } else if (buffer.charAt(bufferLength - 1) == 's') {
                buffer.deleteCharAt(bufferLength - 1);
            }
            result = buffer.toString();
        } else {
            result = null;
        }
        return result;
    }

    public static MdEntity metadataForClassName(String shortClassName) {
        return metadataCache.get(shortClassName);
    }

    /**
     * Looks up metadata by class name, then the fixed fallback map, then guesses the view name,
     * e.g. "Person" gives "persons" before the view mapping is consulted.
     */
    public static String tableNameForClassName(String shortClassName) {
        MdEntity theEntity = metadataForClassName(shortClassName);
        String tableName;
        if (theEntity == null) {
            // No metadata: use the fixed mapping, else guess from the pluralised underscored view name
            tableName = classToTableNameMap.get(shortClassName);
            if (TextUtils.isEmpty(tableName)) {
                String viewName = JSONStringUtility.underscoreString(shortClassName) + "s";
                tableName = firstTableNameForViewName(viewName);
            }
        } else {
            tableName = theEntity.getDbTableName();
        }

        return tableName;
    }

    /** Initializes this class. */
    protected synchronized static void initializeClass() {
        // Clears the caches, then refills metadataCache under both the class base name and the
        // table name of each entity, so either key finds the same entity.
        propertyNamesAndTypesForClasses.clear();
        tableNamesForClasses.clear();
        metadataCache.clear();

        List<MdEntity> allMdEntities = MdEntity.allObjectsOfClass(MdEntity.class);
        if (!allMdEntities.isEmpty()) {
            synchronized (EntityMetadata.class) {
                for (MdEntity metadata : allMdEntities) {
                    metadataCache.put(metadata.getModelClassBaseName(), metadata);
                    metadataCache.put(metadata.getDbTableName(), metadata);
                }
            }
        }
    }

    /**
     * Returns a copy of the class's property names and types, as a LinkedHashMap which
     * keeps the keys in the order they were inserted.
     *
     * @param theClass    the class
     * @return property names and types
     */
    public static LinkedHashMap<String, Class<?>> propertyNamesAndTypesForClass(Class<? extends IJSONSerializable> theClass) {
        // Caches the map built from a fresh instance and returns a copy, so callers may change the
        // result without altering the cache. Null comes back when the class cannot be
        // instantiated.
        LinkedHashMap<String, Class<?>> toReturn = propertyNamesAndTypesForClasses.get(theClass);
        if (toReturn == null) {
            try {
                final IJSONSerializable theObject = theClass.newInstance();
                toReturn = theObject.propertyNamesAndTypes();
                if (toReturn != null) {
                    try {
                        propertyNamesAndTypesForClasses.put(theClass, toReturn);
                    } catch (ClassCastException castException) {
                        // ignore it
                    } /* end catch */
                } /* end if */
            } catch (IllegalAccessException illegalAccessException) {
                CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the default constructor is not visible", illegalAccessException);
            } catch (InstantiationException instantiationException) {
                CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the instance can not be created", instantiationException);
            } /* end catch */
        } /* end if */
        return (toReturn == null) ? (null) : (new LinkedHashMap<String, Class<?>>(toReturn));
    }


    /**
     * Returns the type of the named property of the class indicated.
     *
     * @param theClass the instance of the class
     * @param columnName The name of the column.
     * @return the type if found, otherwise null.
     */
    public static Class<?> propertyTypeForClassWithName(Class<? extends IJSONSerializable> theClass, String columnName) {
        LinkedHashMap<String, Class<?>> propertyTypesForClass = propertyNamesAndTypesForClass(theClass);
        return (propertyTypesForClass == null) ? (null) : (propertyTypesForClass.get(columnName));
    }

    /**
     * Given a SyncObject class, returns that class's corresponding
     * table name from its DatabaseTable annotation.
     *
     * @param clazz the SyncObject class
     * @return The name of the table
     */
    public static String tableNameForClass(Class<? extends SyncObject> clazz) {
        String toReturn;

        if (clazz == null) {
            toReturn = null;

        } else {
            toReturn = tableNamesForClasses.get(clazz);

            if (toReturn == null) {
                DatabaseTable theAnnotation = clazz.getAnnotation(DatabaseTable.class);

                // Throws if the class lacks a DatabaseTable annotation; names found are cached per
                // class.
                toReturn = theAnnotation.tableName();
                if (toReturn != null) {
                    tableNamesForClasses.put(clazz, toReturn);
                }
            }
        }

        return toReturn;
    }

    /**
     * Returns the base table name for a view name.
     * If the viewOrTableName is a IJSONSerializable class's base table name, or you don't know
     * whether the input is a view or a table name, use this method.
     */
    public static String baseTableNameFor(String viewOrTableName) {
        // Falls back to the input itself when no view mapping is found.
        String baseTable = firstTableNameForViewName(viewOrTableName);
        return (baseTable != null) ? (baseTable) : (viewOrTableName);
    }

    /**
     * Get the singular display name for the table based on the passed-in name.  If the passed-in name is a view name, this
     * method will return the singular name of the first base table.  Returns null for a null name and an empty string
     * when no metadata is found.
     *
     * @param tableName the table name, or name of the view ultimately derived from the table name
     * @return the singular display name
     */
    public static String singularDisplayNameForTableName(String tableName) {
        String result;
        if (tableName == null) {
            result = null;
        } else {
            String baseTableName = baseTableNameFor(tableName);
            MdEntity theEntity = metadataForTableName(baseTableName);
            result = (theEntity != null) ? (theEntity.getSingularDisplayName()) : ("");
        }

        return result;
    }

    /**
     * Get the plural display name for the table based on the passed-in name.  If the passed-in name is a view name, this
     * method will return the plural name of the first base table.  Returns null for a null name and an empty string
     * when no metadata is found.
     *
     * @param tableName the table name, or name of the view ultimately derived from the table name
     * @return the plural display name
     */
    public static String pluralDisplayNameForTableName(String tableName) {
        String result;
        if (tableName == null) {
            result = null;
        } else {
            String baseTableName = baseTableNameFor(tableName);
            MdEntity theEntity = metadataForTableName(baseTableName);
            result = (theEntity != null) ? (theEntity.getPluralDisplayName()) : ("");
        }
        return result;
    }

    /**
     * Returns a Hashtable instance which contains the copies of the view mappings.
     */
    public static Hashtable<String, String> tableViewMappings() {
        // Loads mappings once, when empty; invalidateCache clears them so the next call reloads
        // them. Callers always receive a copy.
        if (EntityMetadata.tableViewMappings.isEmpty()) {
            Hashtable<String, String> tableViewMappings = new Hashtable<String, String>();
            List<MdView> viewMappings = SyncObject.allObjectsOfClass(MdView.class);
            for (MdView viewMapping : viewMappings) {
                String entityTableName = viewMapping.getEntityTableName();
                String viewName = viewMapping.getViewName();
                tableViewMappings.put(viewName, entityTableName);
            }
            EntityMetadata.tableViewMappings.putAll(tableViewMappings);
        }

        return new Hashtable<String, String>(EntityMetadata.tableViewMappings);
    }

    /**
     * Returns the view name itself when no mapping exists, and null only for a null view name.
     */
    public static String firstTableNameForViewName(String viewName) {
        String tableName;
        if (viewName == null) {
            tableName = null;
        } else {
            Hashtable<?, ?> viewMappings = tableViewMappings();
            tableName = (viewMappings != null) ? ((String)viewMappings.get(viewName)) : (null);
            tableName = (tableName != null) ? (tableName) : (viewName);
        }
        return tableName;
    }

    /**
     * The view mappings are cleared here and reload lazily on their next use, while the metadata
     * is reloaded at once.
     */
    public static void invalidateCache() {
        tableViewMappings.clear();
        metadataCache.clear();
        initializeClass();
    }
}
