// Stand-in for the polling SDK: JSON for stored responses, upload bodies and survey definitions.
package com.zenlavo.pollingsdk.sync;

import android.util.Log;

import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerChoice;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.model.ChoiceType;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.rmodel.BaseAnswer;
import com.zenlavo.pollingsdk.rmodel.NAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Stored response: {"id":surveyId, "answer_set":{"context":uuid,"metadata":{..}} (answers only),
 * "answers":[{"kind":"r","id":questionId,"version":v,"choices":[{"id":uuid,"type":"TEXT",
 * "state":"SELECTED","value":..}]} or {"kind":"n","id":questionId,"version":v,"state":"ACKNOWLEDGED"}]}.
 * Date and time values are kept as epoch ms, image values as {"url":..}, others as strings.
 */
public final class JSONHelper {

    private static final String TAG = "CVT_PollingJSONHelper";

    private JSONHelper() {
    }

    /**
     * Reads a stored response of answers (RAnswer) or of upload state (NAnswer); null when the
     * text is not such JSON.
     */
    @SuppressWarnings("rawtypes")
    public static RSurvey parseRSurvey(String json) {
        try {
            JSONObject object = new JSONObject(json);
            RSurvey<Object, BaseAnswer> survey = new RSurvey<Object, BaseAnswer>(optLong(object, "id"));
            JSONObject answerSet = object.optJSONObject("answer_set");
            if (answerSet != null) {
                RAnswerSet rAnswerSet = new RAnswerSet(UUID.fromString(answerSet.getString("context")));
                rAnswerSet.setMetadata(toMap(answerSet.optJSONObject("metadata")));
                survey.setAnswerSet(rAnswerSet);
            }
            JSONArray answers = object.optJSONArray("answers");
            for (int i = 0; answers != null && i < answers.length(); i++) {
                JSONObject a = answers.getJSONObject(i);
                Long id = optLong(a, "id");
                if (id == null) {
                    continue;
                }
                BaseAnswer answer;
                if ("n".equals(a.optString("kind"))) {
                    NAnswer nAnswer = new NAnswer(id);
                    nAnswer.setState(NAnswer.NETWORK_STATE.valueOf(a.getString("state")));
                    answer = nAnswer;
                } else {
                    RAnswer rAnswer = new RAnswer(id);
                    JSONArray choices = a.optJSONArray("choices");
                    for (int j = 0; choices != null && j < choices.length(); j++) {
                        JSONObject c = choices.getJSONObject(j);
                        ChoiceType type = ChoiceType.fromName(optString(c, "type"));
                        rAnswer.putChoice(UUID.fromString(c.getString("id")), new RAnswerChoice(type,
                                RAnswerChoice.ANSWER_STATE.valueOf(c.getString("state")),
                                valueFromJson(type, c.opt("value"))));
                    }
                    answer = rAnswer;
                }
                answer.setVersion(optLong(a, "version"));
                survey.putAnswer(answer);
            }
            return survey;
        } catch (JSONException e) {
            return logParseFailure(e);
        } catch (IllegalArgumentException e) {
            return logParseFailure(e);
        }
    }

    public static String serializeRSurvey(RSurvey<?, ?> survey) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", survey.getId());
            if (survey.getAnswerSet() instanceof RAnswerSet) {
                RAnswerSet rAnswerSet = (RAnswerSet) survey.getAnswerSet();
                JSONObject answerSet = new JSONObject();
                answerSet.put("context", String.valueOf(rAnswerSet.getId()));
                answerSet.put("metadata", toJson(rAnswerSet.getMetadata()));
                object.put("answer_set", answerSet);
            }
            JSONArray answers = new JSONArray();
            for (BaseAnswer answer : survey.getAnswers().values()) {
                JSONObject a = new JSONObject();
                a.put("id", answer.getId());
                a.put("version", answer.getVersion());
                if (answer instanceof NAnswer) {
                    a.put("kind", "n");
                    a.put("state", ((NAnswer) answer).getState().name());
                } else {
                    a.put("kind", "r");
                    JSONArray choices = new JSONArray();
                    for (Map.Entry<UUID, RAnswerChoice> entry : ((RAnswer) answer).getChoices().entrySet()) {
                        RAnswerChoice choice = entry.getValue();
                        JSONObject c = new JSONObject();
                        c.put("id", entry.getKey().toString());
                        c.put("type", choice.getChoiceType().name());
                        c.put("state", choice.getState().name());
                        c.put("value", valueToJson(choice.getValue()));
                        choices.put(c);
                    }
                    a.put("choices", choices);
                }
                answers.put(a);
            }
            object.put("answers", answers);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("cannot serialize survey " + survey.getId(), e);
        }
    }

    /**
     * Body of an answer set upload: {"context":uuid,"metadata":{..}}.
     */
    public static String serializeAnswerSet(AnswerSet answerSet) {
        try {
            JSONObject object = new JSONObject();
            object.put("context", String.valueOf(answerSet.getContext()));
            object.put("metadata", toJson(answerSet.getMetaData()));
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("cannot serialize answer set", e);
        }
    }

    /**
     * Body of an answer upload: {"answer_choices":[{"choice_id":uuid,"value":".."}]}; value is
     * left out for a plain option.
     */
    public static String serializeAnswer(Answer answer) {
        try {
            JSONArray choices = new JSONArray();
            if (answer.getAnswerChoices() != null) {
                for (AnswerChoice answerChoice : answer.getAnswerChoices()) {
                    JSONObject c = new JSONObject();
                    c.put("choice_id", String.valueOf(answerChoice.getChoiceId()));
                    if (answerChoice.getValue() != null) {
                        c.put("value", answerChoice.getValue());
                    }
                    choices.put(c);
                }
            }
            JSONObject object = new JSONObject();
            object.put("answer_choices", choices);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("cannot serialize answer", e);
        }
    }

    /**
     * Reads a survey definition: {"id":42,"name":"..","questions":[{"id":7,"text":"..",
     * "multiple":false,"choices":[{"id":uuid,"text":"..","type":"OPTION"}]}]}. Questions without
     * an id and choices without a UUID are skipped. Null when the text is not such JSON.
     */
    public static Survey parseSurvey(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Survey survey = new Survey(optLong(object, "id"), optString(object, "name"));
            JSONArray questions = object.optJSONArray("questions");
            for (int i = 0; questions != null && i < questions.length(); i++) {
                JSONObject q = questions.getJSONObject(i);
                Long id = optLong(q, "id");
                if (id == null) {
                    continue;
                }
                Question question = new Question(id, optString(q, "text"), q.optBoolean("multiple", false));
                JSONArray choices = q.optJSONArray("choices");
                for (int j = 0; choices != null && j < choices.length(); j++) {
                    JSONObject c = choices.getJSONObject(j);
                    UUID choiceId;
                    try {
                        choiceId = UUID.fromString(c.getString("id"));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    question.getChoices().add(new Question.Choice(choiceId, optString(c, "text"),
                            ChoiceType.fromName(optString(c, "type"))));
                }
                survey.getQuestions().add(question);
            }
            return survey;
        } catch (JSONException e) {
            return logParseFailure(e);
        }
    }

    private static <T> T logParseFailure(Exception e) {
        if (Logger.E) Log.e(TAG, "cannot parse JSON: " + e.getMessage());
        return null;
    }

    private static Long optLong(JSONObject object, String name) {
        if (!object.has(name) || object.isNull(name)) {
            return null;
        }
        try {
            return object.getLong(name);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String optString(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name);
    }

    private static Object valueToJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof ImageRef) {
            JSONObject image = new JSONObject();
            image.put("url", ((ImageRef) value).getUrl());
            return image;
        }
        return value.toString();
    }

    private static Object valueFromJson(ChoiceType type, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if ((type == ChoiceType.DATE || type == ChoiceType.TIME) && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof JSONObject) {
            return new ImageRef(optString((JSONObject) value, "url"));
        }
        return value.toString();
    }

    private static JSONObject toJson(Map<String, Object> map) throws JSONException {
        JSONObject object = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    object.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
                }
            }
        }
        return object;
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (object != null) {
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String name = names.next();
                map.put(name, object.isNull(name) ? null : object.opt(name));
            }
        }
        return map;
    }
}
