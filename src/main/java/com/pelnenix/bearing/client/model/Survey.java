/*
 * Survey is a record in the "surveys" table whose columns are declared in propertyNamesAndTypes
 * and read and written by key through SyncObject's put and getAs helpers. Finding surveys for an
 * entity takes two passes. getRelatedActiveSurveysForEntityType runs an SQL query for surveys that
 * are in their time window and mention the entity type. getRelatedSurveys then keeps only those
 * whose related_entities rules match the entity, using isSurveyContainedInEntity.
 * generateSurveyContext builds a context UUID, and CREATOR rebuilds instances from a Parcel.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName="surveys")
public class Survey extends SyncObject implements Parcelable {
	
	private static final String TAG = Survey.class.getSimpleName();
	
	public Survey() {
		super();
	}
	
	/**
	 * Used by CREATOR; all field restoring is done by SyncObject's Parcel constructor.
	 */
	public Survey(Parcel in) {
		super(in);
	}
	
	/**
	 * value() supplies the exact string compared with the survey_type column in
	 * getRelatedActiveSurveysForEntityType.
	 */
	public static enum SurveyType {		
		SIMPLE ("SIMPLE"), 
		STANDARD ("STANDARD"), 
		POLLING ("POLLING"),
		UNKNOWN ("UNKOWN");
		
		String name;
		
		private SurveyType(String name) {
			this.name = name;
		}
		
		public String value() {
			return name;
		}
		
	}
	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("name", String.class);
		toReturn.put("zenlavo_survey_id", Long.class);
		toReturn.put("status", String.class);
		toReturn.put("published_at", Date.class);
		toReturn.put("end_at", Date.class);
		toReturn.put("related_entities", String.class);
		toReturn.put("survey_type", String.class);
		toReturn.put("caption", String.class);
		toReturn.put("sequence_number", Integer.class);
		toReturn.put("context_uuid_generator_type", String.class);
		return toReturn;
	}
	
	@Override
	public Set<String> propertyNamesForUTCDateColumns() {
		Set<String> toReturn = super.propertyNamesForUTCDateColumns();
		toReturn.add("published_at");
		toReturn.add("end_at");
		return toReturn;
	}
	
	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}
	
	public void setName(String name) {
		put("name", name);
	}
	
	public String getName() {
		return getAsString("name");
	}
	
	public void setZenlavoSurveyId(Long id) {
		put("zenlavo_survey_id", id);
	}
	
	public Long getZenlavoSurveyId() {
		return getAsLong("zenlavo_survey_id");
	}
	
	public void setRelatedEntities(String context) {
		put("related_entities", context);
	}
	
	public String getRelatedEntities() {
		return getAsString("related_entities");
	}
	
	public void setStatus(String status) {
		put("status", status);
	}
	
	public String getStatus() {
		return getAsString("status");
	}
	
	public void setPublishedAt(Date date) {
		putUTC("published_at", date);
	}
	
	public Date getPublishedAt() {
		return getAsUTCDate("published_at");
	}
	
	public void setEndAt(Date date) {
		putUTC("end_at", date);
	}
	
	public Date getEndAt() {
		return getAsUTCDate("end_at");
	}
	
	public void setSurveyType(String type) {
		put("survey_type", type);
	}
	
	public String getSurveyType() {
		return getAsString("survey_type");
	}
	
	public void setCaption(String caption) {
		put("caption", caption);
	}
	
	public String getSurveyCaption() {
		return getAsString("caption");
	}
	
	public int getSequenceNumber() {
		return getAsIntPrimitive("sequence_number");
	}
	
	public void setSequenceNumber(Integer sequenceNumber) {
		put("sequence_number", sequenceNumber);
	}

	public String getContextUuidGeneratorType() {
		return getAsString("context_uuid_generator_type");
	}
	
	public void setContextUUIDGeneratorType(String contextUUIDGeneratorType) { put("context_uuid_generator_type", contextUUIDGeneratorType); }
	
	/**
	 * Both bounds are inclusive and a missing date makes the survey not live; for example, with
	 * published_at 09:00 and end_at 17:00, a check at exactly 17:00 still returns true.
	 */
	public boolean isLive() {
		Date now = new Date();
		Date publishedAtDate = getPublishedAt();
		Date endedAtDate = getEndAt();
		
		boolean isLive = publishedAtDate != null && 
				(!publishedAtDate.after(now)) && 
				endedAtDate != null &&
				(!endedAtDate.before(now));
		
		return isLive;
	}
	
	/**generate a context uuid for a given scope.<br />
	 * if the context_uuid_generator_type is external_ref and the externalRef is not empty, the generated uuid will be externalRef;
	 * else if the entityOid is empty, the generated uuid will be event oid + survey id<br />
	 * else the generated uuid will be event oid + survey id + entity oid
	 */
	public static UUID generateSurveyContext(String eventOid, String surveyId, String entityOid, String context_uuid_generator_type, String externalRef) {
		// With the external_ref type and a non-empty reference, UUID.fromString parses the
		// reference and throws IllegalArgumentException if it is not in UUID form. Otherwise
		// nameUUIDFromBytes hashes the joined ids, so the same ids always give the same UUID.
		UUID res = null;
		if ("external_ref".equals(context_uuid_generator_type) && !TextUtils.isEmpty(externalRef) )
			res = UUID.fromString(externalRef);
		else {
			if (TextUtils.isEmpty(entityOid))
				res = UUID.nameUUIDFromBytes((eventOid + surveyId).getBytes());
			else
				res = UUID.nameUUIDFromBytes((eventOid + surveyId + entityOid).getBytes());
		}
		return res;
	}
	
	public static List<Survey> getRelatedSurveys(SyncObject entity, Set<String> relatedTags, SurveyType surveyType) {
		List<Survey> result = new ArrayList<Survey>();
		
		// The SQL pass only checks that the type name appears in related_entities, so each
		// candidate is re-checked against its parsed rules below.
		List<Survey> surveysContainedEntityName = Survey.getRelatedActiveSurveysForEntityType(entity.getClass().getSimpleName(), surveyType);
		/*
		 * perform survey search,
		 * if there are tags, search for surveys with matched tags in its rules
		 * if just contains entity's oid, just return
		 * */
		for (Survey survey: surveysContainedEntityName) {
			if (isSurveyContainedInEntity(survey, entity, relatedTags)) {
				result.add(survey);
			}
		}
		return result;
	}
	
	public static List<Survey> getRelatedActiveSurveysForEntityType(String entitySingularClassName, SurveyType surveyType) {
		List<Survey> surveysContainedEntityName;
		
		// Sessions are looked up under the Activity collection, the same mapping
		// isSurveyContainedInEntity applies, so both passes agree on the name.
		if (entitySingularClassName.equals("Session"))			
			entitySingularClassName = "Activity";
		
		// The CASE yields 1 for a null sequence_number and 0 otherwise, so numbered surveys come
		// first in ascending order and unnumbered ones last.
		String orderByClause = String.format("CASE WHEN %s Is NULL Then " +
				"1 Else 0 End, %s",
				"sequence_number",
				"sequence_number");
		
		String ORDERED_BY = " ORDER BY " + orderByClause + " ASC ";
		// SQLite's CURRENT_TIMESTAMP is UTC, which is why published_at and end_at are stored as
		// UTC columns; as in isLive, both ends of the window are inclusive.
		String ACTIVATED = String.format("datetime(%s) <= datetime(CURRENT_TIMESTAMP) AND datetime(CURRENT_TIMESTAMP) <= datetime(%s) ",
				"published_at", "end_at");
		if (surveyType == null) {
			// The pattern wraps the name in double quotes, so "%\"Activity\"%" matches the JSON
			// string "Activity" but not a longer name such as "ActivityGroup".
			surveysContainedEntityName = findByCriteria(Survey.class, 
					ACTIVATED + " AND related_entities LIKE ?" + ORDERED_BY, 
					new String[] {"%" + "\"" + entitySingularClassName + "\"" + "%"});
		}
		else {
            surveysContainedEntityName = SyncObject.findByCriteria(Survey.class,
                    ACTIVATED + " AND related_entities LIKE ? AND survey_type = ?" + ORDERED_BY,
                    new String[]{"%" + "\"" + entitySingularClassName + "\"" + "%", surveyType.value()});
		}
		
		return surveysContainedEntityName;
	}
	
	/**
	 * decided whether the survey is related to the entity. 
	 * 
	 * A rule for the entity's collection matches if it has no filter,<br />
	 * if a byField filter contains the oid of the entity,<br />
	 * or if a byTagName filter contains any of the related tags.
	 * @return true if the survey is related to the entity
	 */
	public static boolean isSurveyContainedInEntity(Survey survey, SyncObject entity, Set<String> relatedTags) {
		try {
			String entity_name = entity.getClass().getSimpleName();
			if (entity_name.equals(Session.class.getSimpleName()))			
				entity_name = "Activity";
			
			JSONObject relatedEntities = new JSONObject(survey.getRelatedEntities());
			// A survey without a rules key is never related to any entity.
			if (!relatedEntities.has("rules"))
				return false;
			JSONArray rules = relatedEntities.optJSONArray("rules");
			if (rules != null) {
				for (int ruleIndex = 0; ruleIndex < rules.length(); ruleIndex++) {
					JSONObject rule = rules.optJSONObject(ruleIndex);
					// optString returns an empty string when collection is absent, so such a rule
					// matches no entity.
					if (rule != null && rule.optString("collection").equals(entity_name)) {
						// A rule for this collection that has no filter matches every entity of
						// that collection.
						if (!rule.has("filter"))
							return true;
						JSONArray filters = rule.optJSONArray("filter");
						// Filters within a rule, and rules within the survey, are alternatives:
						// the first filter that matches returns true, and a filter that does not
						// match moves on to the next one.
						if (filters != null) {
							for (int filterIndex = 0; filterIndex < filters.length(); filterIndex++) {
								JSONObject filter = filters.optJSONObject(filterIndex);
								if (filter != null) {
									if (filter.has("byField")) {
										JSONObject byField = filter.optJSONObject("byField");
										// Only byField filters on the oid field are checked; a
										// filter naming any other field never matches.
										if (byField != null && byField.opt("name").equals("oid")) {
											JSONArray matchValue = byField.optJSONArray("matchValue");
											if (matchValue != null) {
												String entityOid = entity.getOid();
												for (int i = 0; i < matchValue.length(); i++) {
													if (matchValue.optString(i).equals(entityOid)) {
														return true;
													}
												}
											}
										}
									} else if (filter.has("byTagName")) {
										//the rule contains tag, if relatedTags contains none, skip this filter.
										if (relatedTags.isEmpty()) {
											// Without tags from the caller, no byTagName filter
											// can match, so the loop moves on to the next filter.
											continue;
										}
										JSONObject byTagName = filter.optJSONObject("byTagName");
										if (byTagName != null) {
											JSONArray tags = byTagName.optJSONArray("any");
											if (tags != null) {
												for (int i = 0; i < tags.length(); i++) {
													// One shared tag between the filter's any list and
													// relatedTags is enough to match.
													if (relatedTags.contains(tags.optString(i))) {
														return true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// Rules text that does not parse is logged and treated as no match.
			CCLogger.error(TAG, "isSurveyContainedInEntity", "error parse rules to JSON. rule = " + survey.getRelatedEntities() + " JSONException = " + e.getMessage());
		}
		return false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Parcelable needs this static CREATOR; createFromParcel goes through the Parcel constructor
	 * above.
	 */
	public static final Parcelable.Creator<Survey> CREATOR = 
			new Parcelable.Creator<Survey>() {
		public Survey createFromParcel(Parcel in) {
			return new Survey(in);
		}
		
		public Survey[] newArray(int size) {
			return new Survey[size];
		}
	};
}
