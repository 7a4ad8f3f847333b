/*
 * Builds SQLite list queries from a JavaScript list template and turns result rows into JSON
 * display items through a JavaScript callback, using the Rhino engine. The static factory wraps
 * the template in a function and runs it. The template's call to queryCursor then stores the list
 * parameters, table name, query parameters and per-row callback on this object. From those query
 * parameters an instance builds SELECT, WHERE, ORDER BY and LIMIT text, runs it through the shared
 * database helper, and listItemResult later passes single rows of that cursor to the callback. A
 * separate count query sets the hasAssets flag when generateHasAssets is called; it is chosen by
 * searching the script text for view names.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.exception.JavascriptUndefinedException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Extends ScriptableObject so Rhino can build it with new from script and call its jsFunction_
 * methods; one instance holds the settings for one list.
 */
public class JavaScriptListQueryCursor extends ScriptableObject {

    /**
     * Key copied from the database row into the display item when the callback did not set it, so
     * items from rows with an oid carry it.
     */
    public static final String OID = "oid";
    private static final String TAG = JavaScriptListQueryCursor.class.getSimpleName();

    /**
     * When true, generated SQL, counts and per-row values are written to the log.
     */
    private static boolean DEBUG = false;

    /**
     * Cache that maps each regex to its strftime replacement; it is shared by all instances and
     * built on first use by columnNameReplacements().
     */
    private static Map<String, String> columnNameReplacements = null;

    /**
     * _listParams and _queryParams are never null once initialize() has run, because a null
     * argument becomes an empty map; _queryParams drives every clause builder below.
     */
    Map<String, Object> _listParams;
    String _tableName;
    Map<String, Object> _queryParams;
    /**
     * Script function called once per row with (row, displayItem) from listItemResult.
     */
    Function _callback;

    /**
     * The factory keeps the bind variables and wrapped script text so generateHasAssets() can
     * build its count query later; both stay null for an instance not made by the factory.
     */
    Map<String, Object> bindVariables;
    String scriptTextString;
    /**
     * Value left by the last generateHasAssets() run; false by default.
     */
    private boolean hasAssets;
    

    /**
     * Rhino's defineClass needs a public constructor with no arguments to create instances for new
     * in script.
     */
    public JavaScriptListQueryCursor() {
        super();
    }

    public Map<String, Object> getListParams() {
        return _listParams;
    }

    public String getTableName() {
        return _tableName;
    }

    public void setTableName(String tableName) {
        this._tableName = tableName;
    }

    public Map<String, Object> getQueryParams() {
        return _queryParams;
    }

    public Function getCallback() {
        return _callback;
    }

    public void setCallback(Function callback) {
        _callback = callback;
    }

    /**
     * Rhino takes the script-visible constructor name from getClassName, so this must give the
     * simple name used by the wrapper's new JavaScriptListQueryCursor().
     */
    public String getClassName() {
        return this.getClass().getSimpleName();

    }

    /**
     * Returns null when the template is null or when any step fails, including a template that
     * does not return a cursor; failures also show a long toast with a generic not-found message.
     * A null bind map becomes an empty one, so the script still gets a params object.
     */
    public static JavaScriptListQueryCursor createUsingListTemplateAndBindVariables(ListTemplate theTemplate, Map<String, Object> bindVariables) {
        JavaScriptListQueryCursor queryCursor = null;
        if(theTemplate == null) {
            return queryCursor;
        }

        if(bindVariables == null) {
            bindVariables = new HashMap<String, Object>();
        }

        JavaScriptListQueryCursor newCursor = new JavaScriptListQueryCursor();

        // Context.enter must be balanced by the Context.exit in finally, or the thread's Rhino
        // context stays entered.
        Context cx = Context.enter();
        try{
            // Level -1 runs scripts in Rhino's interpreter instead of generating JVM bytecode,
            // which Android cannot load.
            cx.setOptimizationLevel(-1);
            cx.setLocale(Locale.US);
            cx.setLanguageVersion(Context.VERSION_1_7);

            Scriptable scope = cx.initStandardObjects();

            try {
                // Registers this class as a script constructor in the new scope. Failures are only
                // logged, so the later new in the script would then fail and land in the outer
                // catch.
                ScriptableObject.defineClass(scope, JavaScriptListQueryCursor.class);
            } catch (InvocationTargetException e) {
                CCLogger.log(e.getLocalizedMessage());
            } catch (InstantiationException e) {
                CCLogger.log(e.getLocalizedMessage());
            } catch (IllegalAccessException e) {
                CCLogger.log(e.getLocalizedMessage());
            }

            String scriptTextString = theTemplate.getJavascriptTemplate();
            // Only the first occurrence is rewritten, turning the template's call into a method
            // call on the cursor created in the wrapper; the pattern is a regex, but it has no
            // special characters.
            scriptTextString = scriptTextString.replaceFirst("queryCursor", "cursor.queryCursor");
            // For a template "return queryCursor(a, 'v_people', q, cb);" the result is "function
            // createQueryCursor(params) { var cursor = new JavaScriptListQueryCursor();return
            // cursor.queryCursor(a, 'v_people', q, cb);}", so the template must return that call's
            // result.
            scriptTextString = "function createQueryCursor(params) { var cursor = new JavaScriptListQueryCursor();" + scriptTextString + "}";

            Function createQueryCursorFunction = cx.compileFunction(scope, scriptTextString, "createQueryCursor", 0, null);

            NativeObject param = new NativeObject();
            // Each bind variable becomes a property of params; String arrays are turned into an
            // ArrayList first, and every other value is stored as given.
            for(String bindVariableName : bindVariables.keySet()) {
                Object bindVariableValue = bindVariables.get(bindVariableName);
                if (bindVariableValue instanceof String[]) {
                    bindVariableValue = (String[]) bindVariableValue;
                    ArrayList<String> arrayListValue = new ArrayList<String>(((String[]) bindVariableValue).length);
                    Collections.addAll(arrayListValue, (String[]) bindVariableValue);
                    param.put(bindVariableName, param, arrayListValue);
                }
                else {
                    param.put(bindVariableName, param, bindVariableValue);
                }
            }

            Object[] functionParams = new Object[]{ param };

            // The return value is cast, so a template that returns nothing throws
            // ClassCastException and ends in the catch below; newCursor is only the this object of
            // the call.
            queryCursor = (JavaScriptListQueryCursor) createQueryCursorFunction.call(cx, scope, newCursor, functionParams);

            // These go on the returned cursor, which is the one the script created, not newCursor.
            queryCursor.bindVariables = bindVariables;
            queryCursor.scriptTextString = scriptTextString;

        }catch (Exception e) {
            ThreadSafeToast toast = new ThreadSafeToast(R.string.universal_error_not_found, Toast.LENGTH_LONG);
            toast.show();
            queryCursor = null;
        }finally {
          Context.exit();
        }

        return queryCursor;
    }

    /**
     * Converts Rhino values recursively: objects become HashMaps, arrays become ArrayLists, and
     * other values pass through. Object members whose converted value is null are left out, and an
     * undefined member throws inside the loop, is logged and is skipped. In an array the same
     * error is rethrown, so one undefined element fails the whole conversion; a top-level
     * undefined value throws too.
     */
    public static Object toJava(Object value) {
        Object toReturn = value;
        if(value instanceof NativeObject) {
            toReturn = new HashMap<String, Object>();
            for(Object id : ((NativeObject)value).getIds()) {
                String key = id.toString();
                try {
                    Object currentValue = ((NativeObject)value).get(key, null);
                    currentValue = toJava(currentValue);
                    if(currentValue != null) {
                        ((Map<String, Object>) toReturn).put(key, currentValue);
                    }
                } catch (RuntimeException e) {
                    String errorMessage = e.getLocalizedMessage() + ": Exception in Map, key '" + key + "'";
                    CCLogger.error("CCLogger.error(String): " + errorMessage + " errorMessage: " + e.getMessage());
                }
            }
        } else if(value instanceof NativeArray) {
            toReturn = new ArrayList<Object>();
            for(Object id : ((NativeArray)value).getIds()) {
                // Element ids of a NativeArray are Integer indexes, so this cast holds for
                // ordinary arrays.
                int index = (Integer)id;
                try {
                    Object currentValue = ((NativeArray)value).get(index, null);
                    currentValue = toJava(currentValue);
                    ((List<Object>)toReturn).add(currentValue);
                } catch (RuntimeException e) {
                    String errorMessage = e.getLocalizedMessage() + ": Exception in List, index '" + index + "'";
                    CCLogger.error("Logger.error(String): " + errorMessage + " errorMessage: " + e.getMessage());
                    // Unlike the object branch above, which logs and skips, the array branch stops
                    // here.
                    throw new RuntimeException(errorMessage);
                }
            }
        } else if(value instanceof Undefined) {
            throw new RuntimeException("Throwing Exception: A variable in the params array was undefined for object: " + value);
        }
        return toReturn;
    }

    /**
     * Like toJava, but builds org.json values: objects become JSONObject, arrays become JSONArray,
     * and an undefined value becomes JSONObject.NULL with a warning instead of throwing. Inside an
     * object a null converted value is stored as JSONObject.NULL, so the key stays present.
     */
    public static Object toJSON(Object value) throws JavascriptUndefinedException {
        Object toReturn = value;
        if(value instanceof NativeObject) {
            toReturn = new JSONObject();
            for(Object id : ((NativeObject)value).getIds()) {
                String key = id.toString();
                try {
                    Object currentValue = ((NativeObject)value).get(key, null);
                    currentValue = toJSON(currentValue);
                    if (null == currentValue) {
                        currentValue = JSONObject.NULL;
                    }

                    ((JSONObject) toReturn).put(key,currentValue);
                } catch (JSONException e) {
                    // A JSONException abandons the object: the result becomes null and the
                    // remaining keys are not visited.
                    CCLogger.error(TAG, "toJSON", String.format("encountered exception %s for key %s", e, key), e);
                    toReturn = null;
                    break;
                } catch (JavascriptUndefinedException e) {
                    // An undefined error from a nested value stores NULL for that key and carries
                    // on; it is rethrown only if that put also fails.
                    CCLogger.error(TAG, "toJSON", String.format("encountered exception %s for key %s", e, key), e);
                    try {
                        ((JSONObject) toReturn).put(key, JSONObject.NULL);
                    } catch (JSONException e1) {
                        CCLogger.error(TAG, "toJSON: failed to convert null to json for key="+key);
                        throw new JavascriptUndefinedException(String.format("Javascript unbound for key %s.  %s",key, e.getMessage()));
                    }
                }
            }
        } else if(value instanceof NativeArray) {
            toReturn = new JSONArray();
            for(Object id : ((NativeArray)value).getIds()) {
                int index = (Integer)id;
                Object currentValue = ((NativeArray)value).get(index, null);
                currentValue = toJSON(currentValue);
                ((JSONArray)toReturn).put(currentValue);
            }
        } else if(value instanceof Undefined) {
            CCLogger.warn(TAG, "toJSON: A variable in the params array was undefined for object: " + value);
            toReturn = JSONObject.NULL;
        }
        return toReturn;
    }

    /**
     * Called from the template script as cursor.queryCursor(...). Both parameter objects go
     * through toJava. If one converts to something other than a Map, the cast fails and is logged,
     * and initialize() gets null, which becomes an empty map. Returns this, so the script's return
     * value is the configured cursor.
     */
    public JavaScriptListQueryCursor jsFunction_queryCursor(ScriptableObject listParams, String tableName, ScriptableObject queryParams, Function callback) {
        Map<String, Object> listParamsJava = null;
        Map<String, Object> queryParamsJava = null;

        try {
            listParamsJava = (Map<String, Object>) toJava(listParams);
        } catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "jsFunction_queryCursor", e.getMessage());
        }
        try {
            queryParamsJava = (Map<String, Object>) toJava(queryParams);
        } catch (ClassCastException e) { 
            CCLogger.warn(JavaScriptListQueryCursor.class, "jsFunction_queryCursor", e.getMessage());
        }
        initialize(listParamsJava, tableName, queryParamsJava, callback);

        return this;
    }
    
    /**
     * tableName and callback are stored as given, even when null.
     */
    protected void initialize(Map<String, Object> listParams, String tableName, Map<String, Object> queryParams, Function callback) {
        if(listParams == null) {
            _listParams = new HashMap<String, Object>();
        } else {
            _listParams = listParams;
        }
        if(queryParams == null) {
            _queryParams = new HashMap<String, Object>();
        } else {
            _queryParams = queryParams;
        }
        _tableName = tableName;
        _callback = callback;
    }


    /**
     * Reads the includeOnlyColumns query param as a map from output alias to column expression; a
     * value of another type is logged and treated as absent.
     */
    protected Map<String, String> includeOnlyColumns() {
        Map<String, String> toReturn = null;
        try {
            toReturn = (Map<String, String>) getQueryParams().get("includeOnlyColumns");
        } catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "includeOnlyColumns", e.getMessage());
        }
        return toReturn;
    }

    /**
     * Same shape as includeOnlyColumns, but these columns are added to the table's own columns
     * instead of replacing them.
     */
    protected Map<String, String> includeExtraColumns() {
        Map<String, String> toReturn = null;
        try {
            toReturn = (Map<String, String>) getQueryParams().get("includeExtraColumns");
        } catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "includeExtraColumns", e.getMessage());
        }
        return toReturn;
    }

    protected static Map<String, String> columnsForTable(String tableName) {
        if(tableName == null) {
            return null;
        }
        Map<String, String> toReturn = new HashMap<String, String>();
        String metadataQuery = "PRAGMA table_info('" + tableName + "')";
        DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        List<ContentValues> resultSet = databaseQueryHelper.resultsForQuery(metadataQuery);
        for(ContentValues values : resultSet) {
            String columnName = values.getAsString("name");
            toReturn.put(columnName, columnName);
        }
        return toReturn;
    }

    /**
     * Each pattern captures everything between the function's opening parenthesis and the last
     * closing one in the text (greedy .*), and $1 puts that text back as strftime's time argument.
     */
    protected static Map<String, String> columnNameReplacements() {
        if (null == columnNameReplacements) {
            columnNameReplacements = new HashMap<String, String>();
            columnNameReplacements.put("YEAR *\\((.*)\\)", "strftime('%Y', $1)");
            columnNameReplacements.put("MONTH *\\((.*)\\)", "strftime('%m', $1)");
            columnNameReplacements.put("DAY *\\((.*)\\)", "strftime('%d', $1)");
            columnNameReplacements.put("HOUR *\\((.*)\\)", "strftime('%H', $1)");
            columnNameReplacements.put("MINUTE *\\((.*)\\)", "strftime('%M', $1)");
            columnNameReplacements.put("DAYOFWEEK *\\((.*)\\)", "strftime('%w', $1)");
            columnNameReplacements.put("DATE *\\((.*)\\)", "strftime('%Y-%m-%d', $1)");
            columnNameReplacements.put("TIME *\\((.*)\\)", "strftime('%H:%M:%S', $1)");
        }
        return columnNameReplacements;
    }

    /**
     * Applies every pattern in turn with replaceAll, in the HashMap's iteration order. Example:
     * "MONTH(start_datetime)" becomes "strftime('%m', start_datetime)"; text with none of the
     * names passes through unchanged.
     */
    protected String translateSqlFunctionInColumn(String queryColumn) {
        Map<String, String> columnNameReplacements = columnNameReplacements();
        String toReturn = queryColumn;
        for (String currentRegexMatch : columnNameReplacements.keySet()) {
            String currentReplacement = columnNameReplacements.get(currentRegexMatch);
            toReturn = toReturn.replaceAll(currentRegexMatch, currentReplacement);
        }
        return toReturn;
    }

    /**
     * Only the values (expressions) are translated; keys stay as aliases. Returns null for null
     * input.
     */
    protected Map<String, String> translateSqlFunctionsInColumns(Map<String, String> queryColumns) {
        if(queryColumns == null) return null;
        Map<String, String> toReturn = new HashMap<String, String>();
        Set<String> keys = queryColumns.keySet();
        for(String key : keys) {
            String currentColumn = queryColumns.get(key);
            String translatedColumn = translateSqlFunctionInColumn(currentColumn);
            if(translatedColumn != null) {
                toReturn.put(key, translatedColumn);
            }
        }

        return toReturn;
    }

    /**
     * When includeOnlyColumns is present, it is the whole column list. Otherwise every table
     * column is taken and includeExtraColumns are merged over it, so an extra with an existing
     * alias replaces that entry. Example: columns {oid, start_datetime} plus extra {yr:
     * "YEAR(start_datetime)"} give three entries, the last rendered as "strftime('%Y',
     * start_datetime)".
     */
    protected Map<String, String> getQueryColumns() {
        Map<String, String> toReturn = new HashMap<String, String>();
        Map<String, String> includeOnlyColumns = includeOnlyColumns();
        if (includeOnlyColumns != null) {
            toReturn = translateSqlFunctionsInColumns(includeOnlyColumns);
        } else {
            Map<String, String> columns = columnsForTable(getTableName());
            if(columns != null) {
                toReturn.putAll(columns);
            }
            Map<String, String> includeExtraColumns = includeExtraColumns();
            if (null != includeExtraColumns) {
                Map<String, String> translatedIncludeColumns = translateSqlFunctionsInColumns(includeExtraColumns);
                toReturn.putAll(translatedIncludeColumns);
            }
        }
        return toReturn;
    }

    /**
     * Joins entries as "expression AS alias" separated by ", ", in the map's iteration order; an
     * empty map gives an empty string.
     */
    protected String getQueryColumnString() {
        Map<String, String> queryColumns = getQueryColumns();
        boolean isFirst = true;
        StringBuilder toReturn = new StringBuilder();
        if(queryColumns != null) {
            for(String currentString : queryColumns.keySet()) {
                String value = queryColumns.get(currentString);
                if (!isFirst) {
                    toReturn.append(", ");
                }
                isFirst = false;
                toReturn.append(value).append(" AS ").append(currentString);
            }
        }
        return toReturn.toString();
    }

    /**
     * DISTINCT drops rows that repeat in every selected column; the trailing space lets the WHERE
     * text follow directly.
     */
    public String selectClause() {
        return "SELECT DISTINCT " + getQueryColumnString() + " FROM " + getTableName() + " ";
    }

    /**
     * The subquery's parenthesis is left open here. queryCount() appends the WHERE text and then
     * closes it, so the count covers the same distinct rows as query().
     */
    public String selectCountClause() {
        return String.format("SELECT COUNT(*) AS %s FROM (SELECT DISTINCT %s FROM %s", "result_count", getQueryColumnString(), getTableName());
    }

    /**
     * These readers cast the raw query-param value to the expected shape; a value of another shape
     * is logged and read as null, which the clause builders treat as no condition.
     */
    protected List<String> getQueryParamListStringValue(String theKey) {
        List<String> toReturn = null;
        try {
            toReturn = (List<String>) getQueryParams().get(theKey);
        } catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "getQueryParamListStringValue", e.getMessage());
        }
        return toReturn;
    }

    protected Map<String, String> getQueryParamMapStringStringValue(String theKey) {
        if (theKey == null) {
            return null;
        }
        Map<String, String> toReturn = null;
        try {
            toReturn = (Map<String, String>) getQueryParams().get(theKey);
        } catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "getQueryParamMapStringStringValue", e.getMessage());
        }
        return toReturn;
    }

    protected Map<String, List<String>> getQueryParamMapStringListValue(String theKey) {
        if (theKey == null) {
            return null;
        }
        Map<String, List<String>> toReturn = null;
        try {
            toReturn = (Map<String, List<String>>) getQueryParams().get(theKey);
        } catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "getQueryParamMapStringListValue", e.getMessage());
        }
        return toReturn;
    }

    /**
     * Trims and doubles each single quote so the value stays inside a quoted SQL literal: " O'Neil
     * " becomes "O''Neil".
     */
    protected String groomAlphaValueForSql(String alphaValue) {
        return (alphaValue == null) ? null : alphaValue.trim().replaceAll("'", "''");
    }

    /**
     * Reads a map from column to value list and writes one " AND column op (v1,v2)" per column; a
     * null or empty list adds nothing. Quoted values are all written, even empty ones, while
     * unquoted ones skip values that are empty after trimming. Example: whereInNumeric {track_oid:
     * ["3", " 7 "]} gives " AND track_oid IN (3,7)". Column names are not translated here.
     */
    protected String multiValueRHSWhereClauseFor(String queryParamName, String operator, boolean singleQuoteValues) {
        StringBuilder toReturn = new StringBuilder();
        if ((queryParamName == null) || (operator == null)) {
            return toReturn.toString();
        }
        Map<String, List<String>> whereDict = getQueryParamMapStringListValue(queryParamName);
        if (whereDict == null) {
            return toReturn.toString();
        }
        for (String currentKey : whereDict.keySet()) {
            List<String> currentValueArray = whereDict.get(currentKey);
            if (currentValueArray == null) {
                continue;
            }
            if (currentValueArray.size() > 0) {
                toReturn.append(" AND ").append(currentKey).append(" ").append(operator).append(" (");
                boolean isFirst = true;
                for (String currentValue : currentValueArray) {
                    currentValue = groomAlphaValueForSql(currentValue);
                    if (singleQuoteValues) {
                        if (!isFirst) {
                            toReturn.append(",");
                        }
                        toReturn.append("'").append(currentValue).append("'");
                        isFirst = false;
                    } else {
                        if (currentValue.length() > 0) {
                            if (!isFirst) {
                                toReturn.append(",");
                            }
                            toReturn.append(currentValue);
                            isFirst = false;
                        }
                    }
                }
                toReturn.append(")");
            }
        }
        return toReturn.toString();
    }

    /**
     * Reads a list of columns, translates function names in each, and writes " AND column op " for
     * every entry; whereNull ["bookmark_oid"] gives " AND bookmark_oid IS NULL ".
     */
    protected String unaryValueWhereClauseFor(String queryParamName, String operator) {
        StringBuilder toReturn = new StringBuilder();
        if ((queryParamName == null) || (operator == null)) {
            return toReturn.toString();
        }
        List<String> columns = getQueryParamListStringValue(queryParamName);
        if (columns == null) {
            return toReturn.toString();
        }
        for (String currentColumn : columns) {
            String currentKeyTranslated = translateSqlFunctionInColumn(currentColumn);

            toReturn.append(" AND ").append(currentKeyTranslated).append(" ").append(operator).append(" ");
        }
        return toReturn.toString();
    }

    /**
     * Reads a map from column to single value. The key and the value both pass through function
     * translation, and the value is groomed. Quoted output wraps the value in quotes; unquoted
     * output is skipped when the groomed value is empty. Example: whereLike {name: "O'Neil%"}
     * gives " AND name LIKE 'O''Neil%'".
     */
    protected String singleValueRHSWhereClauseFor(String queryParamName, String operator, boolean singleQuoteValues) {
        StringBuilder toReturn = new StringBuilder();
        if ((queryParamName == null) || (operator == null)) {
            return toReturn.toString();
        }

        Map<String, String> whereDict = getQueryParamMapStringStringValue(queryParamName);
        if (whereDict == null) {
            return toReturn.toString();
        }

        for (String currentKey : whereDict.keySet()) {
            String currentValue = whereDict.get(currentKey);
            String currentKeyTranslated = translateSqlFunctionInColumn(currentKey);
            String currentValueTranslated = translateSqlFunctionInColumn(currentValue);
            currentValueTranslated = groomAlphaValueForSql(currentValueTranslated);
            currentValue = groomAlphaValueForSql(currentValue);

            if (singleQuoteValues) {
                toReturn.append(" AND ").append(currentKeyTranslated).append(" ").append(operator).append(" '").append(currentValueTranslated).append("'");
            } else if (currentValue.length() > 0) {
                toReturn.append(" AND ").append(currentKeyTranslated).append(" ").append(operator).append(" ").append(currentValueTranslated);
            }
        }
        return toReturn.toString();
    }

    /**
     * Each wrapper binds one query-param key to its operator and quoting; numeric variants leave
     * values unquoted, so SQLite reads them as numeric literals.
     */
    protected String whereLikeClause() {
        return singleValueRHSWhereClauseFor("whereLike", "LIKE", true);
    }

    protected String whereNotLikeClause() {
        return singleValueRHSWhereClauseFor("whereNotLike", "NOT LIKE", true);
    }

    protected String whereEqualsNumericClause() {
        return singleValueRHSWhereClauseFor("whereEqualsNumeric", "=", false);
    }

    protected String whereNotEqualsNumericClause() {
        return singleValueRHSWhereClauseFor("whereNotEqualsNumeric", "<>", false);
    }

    protected String whereEqualsAlphaClause() {
        return singleValueRHSWhereClauseFor("whereEqualsAlpha", "=", true);
    }

    protected String whereNotEqualsAlphaClause() {
        return singleValueRHSWhereClauseFor("whereNotEqualsAlpha", "<>", true);
    }

    protected String whereNullClause() {
        return unaryValueWhereClauseFor("whereNull", "IS NULL");
    }

    protected String whereNotNullClause() {
        return unaryValueWhereClauseFor("whereNotNull", "IS NOT NULL");
    }

    protected String whereInNumericClause() {
        return multiValueRHSWhereClauseFor("whereInNumeric", "IN", false);
    }

    protected String whereNotInNumericClause() {
        return multiValueRHSWhereClauseFor("whereNotInNumeric", "NOT IN", false);
    }

    protected String whereInAlphaClause() {
        return multiValueRHSWhereClauseFor("whereInAlpha", "IN", true);
    }

    protected String whereNotInAlphaClause() {
        return multiValueRHSWhereClauseFor("whereNotInAlpha", "NOT IN", true);
    }

    /**
     * 0=0 is always true, so every fragment can start with " AND " and an empty query-param map
     * still gives valid SQL; fragments are added in this fixed order.
     */
    protected String whereClause() {
        return " WHERE 0=0 " + whereLikeClause() + whereNotLikeClause() + whereEqualsNumericClause() +
         whereNotEqualsNumericClause() + whereEqualsAlphaClause() + whereNotEqualsAlphaClause() + whereNullClause() + whereNotNullClause() + whereInNumericClause() + whereNotInNumericClause() + whereInAlphaClause() + whereNotInAlphaClause();
    }

    /**
     * A missing orderBy, or one of another type, yields an empty list, so orderClause still
     * produces valid text.
     */
    protected List<String> orderByColumns() {
        List<String> toReturn = null;
        try {
            toReturn = (List<String>) getQueryParams().get("orderBy");
        } catch (ClassCastException e) {
            CCLogger.warn(JavaScriptListQueryCursor.class, "orderByColumns", e.getMessage());
        }
        if (toReturn == null) {
            toReturn = new ArrayList<String>();
        }
        return toReturn;
    }

    /**
     * ORDER BY NULL gives a constant first key so each real column can follow after a comma.
     * Integer values sort numerically and anything else by its upper-case form, so text sorts
     * without regard to case. Example: ["last_name"] adds ", case typeof(last_name) when 'integer'
     * then last_name else UPPER(last_name) end".
     */
    protected String orderClause() {
        List<String> orderColumns = orderByColumns();
        StringBuilder toReturn = new StringBuilder();
        toReturn.append(" ORDER BY NULL ");
        for (String currentColumn : orderColumns) {
            toReturn.append(String.format(", case typeof(%1$s) when 'integer' then %1$s else UPPER(%1$s) end", currentColumn));
        }
        return toReturn.toString();
    }

    /**
     * Pieces follow SQL's required order: select, where, order, limit. With a null definition all
     * rows are selected.
     */
    protected String query(MLLDefinition mllDefinition) {
        String toReturn = selectClause() + whereClause() + orderClause() + limitClause(mllDefinition);
        if (DEBUG) {
            CCLogger.log(TAG, "query: " + toReturn);
        }
        return toReturn;
    }

    /**
     * Pages are 25 rows: an offset of 50 gives " LIMIT 25 OFFSET 50", which is rows 51 to 75.
     */
    private String limitClause(MLLDefinition mllDefinition) {
        return mllDefinition == null ? "" : " LIMIT " + 25 + " OFFSET " + mllDefinition.getOffset();
    }

    /**
     * Runs queryCount() and reads the "result_count" column; anything but exactly one result row,
     * or a null count, gives 0.
     */
    public int totalResultsCount() {
        int toReturn = 0;
        String theQuery = queryCount();
        List<ContentValues> theResult = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(theQuery);
        if (theResult.size() == 1) {
            Integer theCount = theResult.get(0).getAsInteger("result_count");
            if (theCount != null) {
                toReturn = theCount;
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "totalResultsCount: " + toReturn);
        }
        return toReturn;
    }

    /**
     * Example: with only oid selected from v_people and no conditions this gives "SELECT COUNT(*)
     * AS result_count FROM (SELECT DISTINCT oid AS oid FROM v_people  WHERE 0=0 )".
     */
    protected String queryCount() {
        return String.format("%s %s)", selectCountClause(), whereClause());
    }

    /**
     * Returns the helper's cursor still open, or null if the helper gives none; this method never
     * closes it.
     */
    public Cursor queryResults(MLLDefinition mllDefinition) {
        String theQuery = query(mllDefinition);
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(theQuery);
        if(cursor != null) {
            // forces the query to run now
            cursor.getCount();
        }
        return cursor;
    }


    /**
     * Synchronized on this instance, so two calls cannot interleave moving the cursor and reading
     * its row. Returns null when the cursor is null or closed, the position cannot be reached, or
     * the display item does not convert to a JSONObject.
     */
    protected synchronized JSONObject listItemResult(Cursor cursor, int position) throws JavascriptUndefinedException {
        if(cursor == null || cursor.isClosed()) {
            CCLogger.warn(TAG, "listItemResult: result was requested but cursor is closed.");
            return null;
        }

        Context cx = Context.enter();

        try{
            cx.setOptimizationLevel(-1);

            Scriptable scope = cx.initStandardObjects();

            ContentValues row = new ContentValues();

            boolean movedToPosition = cursor.moveToPosition(position);
            if(movedToPosition) {

                try {
                    // A DatabaseException is only logged and leaves row empty, which the check
                    // below then reports.
                    DatabaseQueryHelper.cursorRowToContentValues(cursor, row);
                } catch (DatabaseException e) {
                    CCLogger.warn(TAG, "listItemResult: attempting to load list while cursor is invalid e=", e.getLocalizedMessage());
                }

                NativeObject param = new NativeObject();
                // An empty row still runs the callback, with an empty row object.
                if(row.valueSet().isEmpty()){
                    CCLogger.warn(TAG, "listItemResult: row contents were empty.  Database query resulted in no columns. position = " + position);
                }
                else {
                    for(Map.Entry<String, Object> currentEntry : row.valueSet()) {
                        String columnName = currentEntry.getKey();
                        Object columnValue = currentEntry.getValue();
                        // Each column becomes a property of the row object passed as the
                        // callback's first argument.
                        param.put(columnName, param, columnValue);
                    }
                }

                // The callback fills this empty object with the fields to display, and its
                // converted form is what gets returned.
                NativeObject displayItem = new NativeObject();
                Object[] functionParams = new Object[]{ param, displayItem };
                if(DEBUG){
                    CCLogger.log(TAG, "position: " + position + " listItemResult contentvalues = " + row);
                    CCLogger.log(TAG, "position: " + position + " listItemResult javascript params = " + toJSON(param));
                }

                try {
                    Function theCallback = getCallback();
                    // Called with this cursor as the script's this. A script error is logged and
                    // toasted, and whatever the callback set before failing is still converted.
                    theCallback.call(cx, scope, this, functionParams);
                }catch (Exception e) {
                    ThreadSafeToast toast = new ThreadSafeToast(R.string.universal_error_not_found, Toast.LENGTH_LONG);
                    toast.show();
                    CCLogger.error(TAG, "listItemResult: ", "javascript execution error", e);
                }

                // Undefined members become JSON null here, so a partly filled item still converts.
                Object resultObject = toJSON(displayItem);
                if(!(resultObject instanceof JSONObject)) {
                    resultObject = null;
                }
                else {
                    try {
                        JSONObject displayItemJSONObject = (JSONObject)resultObject;
                        // The row's oid is added only when the callback did not set one. Example:
                        // row {oid: "12", name: "Ann"} and a callback setting item.title =
                        // row.name give {"title":"Ann","oid":"12"}.
                        if(!displayItemJSONObject.has(OID) && row.containsKey(OID)) {
                            displayItemJSONObject.put(OID, row.getAsString(OID));
                        }
                        if(DEBUG){
                            CCLogger.log(TAG, "position: " + position + " displayItemJSONObject = " + displayItemJSONObject);
                        }
                        resultObject = displayItemJSONObject;
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "listItemResult", "encountered error "+e.getMessage(), e);
                        resultObject = null;
                    }
                }
                return (JSONObject)resultObject;

            }
            else {
                // A position outside the cursor's rows ends here, and the log shows the cursor's
                // size.
                CCLogger.warn(TAG, String.format("listItemResult: moved to position %d but size was %d", position, cursor.getCount()));
                return null;
            }
        }finally {
            Context.exit();
        }
    }

    /**
     * Picks a count of rows with a non-empty asset_path, choosing the view by which name appears
     * in the script text; the first matching branch wins, and some branches also need a bind
     * variable. Script text that mentions asset_path already sets hasAssets to true here, before
     * any query runs.
     */
    protected String buildQuery(String scriptTextString, Map<String, Object> bindVariables) {
        if(scriptTextString.contains("asset_path")) {
            hasAssets = true;
        }
        // A script that uses whereNotNull is treated as filtered by bookmark and later gets a
        // bookmark_oid condition.
        boolean filteredByBookmark = scriptTextString.contains("whereNotNull");
        StringBuilder query = new StringBuilder();
        if (scriptTextString.contains("v_all_activities")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_all_activities"));
        } else if (scriptTextString.contains("v_activities") && !scriptTextString.contains("v_activities_people")) {
            boolean filteredByDate = bindVariables.containsKey("activity_date");
            // Without bookmark or date filtering no query is built for v_activities, so hasAssets
            // keeps the value buildQuery already set.
            if(filteredByBookmark || filteredByDate) {
                query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activities"));
            }
            if(filteredByDate) {
                // Bind values are turned into text, and their single quotes are doubled, before
                // going into the quoted literal.
                query.append(String.format(" AND DATE(start_datetime)='%s'", String.valueOf(bindVariables.get("activity_date")).replace("'", "''")));
            }
        } else if (scriptTextString.contains("v_activity_tracks") && bindVariables.containsKey("track_oid")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activity_tracks"));
            // For track_oid 42 the query is "SELECT count(*) FROM v_activity_tracks WHERE
            // IFNULL(asset_path, '') != '' AND track_oid='42'".
            query.append(String.format(" AND track_oid='%s'", String.valueOf(bindVariables.get("track_oid")).replace("'", "''")));
        } else if (scriptTextString.contains("v_activities_people") && bindVariables.containsKey("person_oid")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activities_people"));
            query.append(String.format(" AND person_oid='%s'", String.valueOf(bindVariables.get("person_oid")).replace("'", "''")));
        } else if (scriptTextString.contains("v_activity_topic_tags") && bindVariables.containsKey("tag_oid")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activity_topic_tags"));
            query.append(String.format(" AND tag_oid='%s'", String.valueOf(bindVariables.get("tag_oid")).replace("'", "''")));
        } else if (scriptTextString.contains("v_organizations")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_organizations"));
        } else if (scriptTextString.contains("v_organization_category_tags") && bindVariables.containsKey("tag_oid")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_organization_category_tags"));
            query.append(String.format(" AND tag_oid='%s'", String.valueOf(bindVariables.get("tag_oid")).replace("'", "''")));
        } else if (scriptTextString.contains("v_presenters")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_presenters"));
        } else if (scriptTextString.contains("v_people")) {
            query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_people"));
        }

        // The bookmark condition is added only when a base query exists, since on its own it would
        // not be valid SQL.
        if(filteredByBookmark && !TextUtils.isEmpty(query)) {
            query.append(" AND IFNULL(bookmark_oid, '') != ''");
        }

        return query.toString();
    }

    /**
     * Uses the script text and bind variables stored by the factory; for a cursor made any other
     * way the script is null and the flag ends false.
     */
    public void generateHasAssets() {
        setHasAssets(scriptTextString, bindVariables);
    }

    /**
     * Resets the flag, then buildQuery may set it from the script text and executeQuery from the
     * count; an empty query leaves whatever buildQuery set.
     */
    private void setHasAssets(String scriptTextString, Map<String, Object> bindVariables) {
        hasAssets = false;
        if(!TextUtils.isEmpty(scriptTextString)) {
            String query = buildQuery(scriptTextString, bindVariables);
            executeQuery(query);
        }
    }

    /**
     * Runs against the EVENT database context and reads the count from the first column; a
     * positive count sets the flag true, and zero sets it false. A DatabaseException is logged and
     * leaves the flag unchanged; the cursor is closed in every case.
     */
    private void executeQuery(String query) {
        if(!TextUtils.isEmpty(query)) {
            Cursor cursor = null;
            try {
                cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, DBContext.DBContextType.EVENT);
                if(cursor != null && cursor.moveToFirst()) {
                    int columnStart = 0;
                    int count = cursor.getInt(columnStart);
                    hasAssets = count <= 0 ? false : true;
                }
            } catch (DatabaseException e) {
                CCLogger.error(TAG, "executeQuery", String.format("Unable to execute query: %s", query), e);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Reports the value left by the last generateHasAssets() call, or false if it never ran.
     */
    public boolean hasAssets(){
        return hasAssets;
    }
}
