/*
 * Decides which locally stored survey responses still need uploading, sends them, and records the
 * server's result for each answer. Each key pairs a local answer survey (RSurvey of
 * RAnswerSet/RAnswer) with a network-state survey (NAnswerSet/NAnswer) that holds one NAnswer per
 * uploaded answer. getDataNeedingSync compares the two and builds sparse surveys holding only
 * unacknowledged answers. sync then posts those answer sets and answers, updates each NAnswer from
 * the response code, persists the network state, and notifies listeners. The networkStateSurvey
 * cache is filled lazily by getDataNeedingSync, and sync reads its entries, so sync expects keys
 * produced by getDataNeedingSync.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.Context;
import android.util.Log;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerChoice;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.rmodel.NAnswer;
import com.zenlavo.pollingsdk.rmodel.NAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UploadSyncProcess extends SyncProcess {
	
	/**
	 * Concatenating the Class object appends its toString form, which is "class " followed by the
	 * fully qualified name.
	 */
	private static final String TAG = "CVT_Polling" + UploadSyncProcess.class;
	/**
	 * This class contains the uploading logic for the PollingSDK 
	 * 
	 * Logic:
	 * 	1. Tell if an instance key needs to be sync'd
	 * 
	 * 	2. Keep track of the network state of previous uploads
	 * 	
	 *  3. Record acknowledgments from the server.
	 *  
	 *  4. If an upload failed, re-attempt it after a period of time.
	 */

	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	public final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	
	/**
	 * Member Variables
	 */
	private static UploadSyncProcess instance = null;
	/**
	 * In-memory cache of network-state surveys per response key, loaded from storage on first use
	 * and written back after each answer upload pass.
	 */
	private Map<ResponseInstanceKey, RSurvey<NAnswerSet, NAnswer>> networkStateSurvey;

	/**
	 * Constructor, can only be instantiated by singleton
	 */
	private UploadSyncProcess(Context context) throws MalformedURLException {
		// The superclass provides the storageManager used throughout.
		super(context);
		networkStateSurvey = new HashMap<ResponseInstanceKey, RSurvey<NAnswerSet, NAnswer>>();
	}

	/**
	 * Singleton getter for this class
	 */
	public static synchronized UploadSyncProcess getInstance(Context context) throws MalformedURLException {
		// Synchronized so concurrent callers share one instance; a dirty instance is replaced so
		// the new one gets a fresh storage manager and an empty network-state cache.
		if (Logger.V)
			Log.v(TAG, "LifeCyle UploadSyncProcess Instance: " + System.identityHashCode(instance));
		if (instance == null || instance.isDirtyStorage()) {
			if (Logger.V)
				Log.v(TAG, "DirtyStorage");
			instance = new UploadSyncProcess(context);
		}
		// The context is refreshed on every call, even when the cached instance is reused.
		instance.storageManager.setContext(context);
		return instance;
	}
	
	/**
	 * Marks the current instance as dirty to help notify the factory method to instantiate a new
	 * version with a new storage manager.
	 */
	public static void dirtyInstance() {
		// Only flags the instance; the replacement happens on the next getInstance call.
		if (instance != null) {
			instance.setDirtyStorage(true);
		}
	}

	/**
	 * Ensures the cache holds a network-state survey for the key, using the stored one or, if none
	 * is stored, an empty survey with the key's survey id, so later lookups for this key are
	 * non-null.
	 */
	private synchronized void addNetworkStorageIfNeeded(ResponseInstanceKey responseInstanceKey) {
		RSurvey<NAnswerSet, NAnswer> nAnswerRSurvey = networkStateSurvey.get(responseInstanceKey);
		if (nAnswerRSurvey == null) {
			RSurvey<NAnswerSet, NAnswer> nSurvey = getNSurveyFromStorage(storageManager, responseInstanceKey);
			if (nSurvey == null) {
				nSurvey = new RSurvey<NAnswerSet, NAnswer>(responseInstanceKey.getSurveyId());
			}
			networkStateSurvey.put(responseInstanceKey, nSurvey);
		}
	}

	/**
	 * Returns null when nothing is stored for the key.
	 */
	public static RSurvey<NAnswerSet, NAnswer> getNSurveyFromStorage(StorageManager storageManager, ResponseInstanceKey key) {
		String strNSurvey = storageManager.getNSurvey(key);
		RSurvey<NAnswerSet, NAnswer> nSurvey = null;
		if (strNSurvey != null) nSurvey = JSONHelper.parseRSurvey(strNSurvey);
		return nSurvey;
	}

	/**
	 * Unchecked cast: parseRSurvey's result is treated as a local answer survey here and as a
	 * network-state survey in getNSurveyFromStorage.
	 */
	protected static RSurvey<RAnswerSet, RAnswer> getRSurveyFromStorage(StorageManager storageManager, ResponseInstanceKey key) {
		RSurvey<RAnswerSet, RAnswer> rSurvey = null;
		String strRSurvey = storageManager.getRSurvey(key);
		if (strRSurvey != null) rSurvey = (RSurvey<RAnswerSet, RAnswer>) JSONHelper.parseRSurvey(strRSurvey);
		return rSurvey;
	}

	/**
	 * Builds, per key, a survey carrying the answer set plus only answers not yet acknowledged at
	 * their current version; keys with nothing to send are omitted.
	 */
	public Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> getDataNeedingSync() {
		Collection<ResponseInstanceKey> answers = storageManager.getResponseKeys();
		Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseSurveys = new HashMap<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>>();
		for (ResponseInstanceKey key : answers) {
			if (Logger.V) Log.v(TAG, "getDataNeedingSync: Testing For Sync: survey id - "+key.getSurveyId());
			RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(key);
			if (nSurvey == null) {
				addNetworkStorageIfNeeded(key);
				nSurvey = networkStateSurvey.get(key);
			}
			// ignoreRetry is false here, so failed answers wait out the retry delay.
			if (!needUpload(key, nSurvey, false)) {
				if (Logger.V) Log.v(TAG, "getDataNeedingSync: NSurvey does not need upload: "+nSurvey.getId());
				continue;
			}

			RSurvey<RAnswerSet, RAnswer> rSurvey = getRSurveyFromStorage(storageManager, key);
			// A key with network state but no stored local answers is skipped.
			if (rSurvey == null) continue;

			RSurvey<RAnswerSet, RAnswer> sparseSurvey = new RSurvey<RAnswerSet, RAnswer>(nSurvey.getId());
			if (answersNeedUpload(nSurvey, rSurvey, sparseSurvey)) {
				sparseSurveys.put(key, sparseSurvey);
			}
		}
		return sparseSurveys;
	}

	/**
	 * An answer counts as pending when it has a version and either has no NAnswer or its NAnswer
	 * is not ACKNOWLEDGED at that same version. Passing null for answersNeeded turns this into a
	 * yes/no check that stops at the first pending answer.
	 */
	public static boolean answersNeedUpload(RSurvey<NAnswerSet, NAnswer> nSurvey, 
											RSurvey<RAnswerSet, RAnswer> rSurvey,
											RSurvey<RAnswerSet, RAnswer> answersNeeded) {
		// Compare the answers from the RSurvey to the responses on the NSurvey.
		// If there's a difference in the answers then copy those answers into answersNeeded and return true.
		// If there's no difference in the answers then return false.
		boolean foundDifferences = false;
		// The answer set is copied even when no answer ends up pending, but the caller discards
		// the sparse survey then.
		if (answersNeeded != null) answersNeeded.setAnswerSet(rSurvey.getAnswerSet());
		for (RAnswer rAnswer : rSurvey.getAnswers().values()) {
			NAnswer nAnswer = nSurvey.getAnswer(rAnswer.getId());
			if (rAnswer.getVersion() == null) continue;  // answers must have version stamp to allow for upload.
			// An answer never uploaded has no NAnswer and is therefore unacknowledged.
			boolean serverAcknowledged = (nAnswer == null) ? false : hasServerAcknowledged(nAnswer, rAnswer);
			if (Logger.V) Log.v(TAG, String.format("getDataNeedingSync: serverAcknowledged = %s for answer = %s ", serverAcknowledged, rAnswer));
			if (serverAcknowledged) {
				if (Logger.V) Log.v(TAG, "getDataNeedingSync: not syncing answer in for: "+rAnswer);
			} else {
				if (answersNeeded == null) return true;  // quick return to avoid full processing.
				foundDifferences = true;
				answersNeeded.putAnswer(rAnswer);
				if (Logger.V) Log.v(TAG, "getDataNeedingSync: putting answer in for: "+rAnswer);
			}
		}
		return foundDifferences;
	}

	/**
	 * Copying into a new HashSet lets keys be removed during iteration without touching the
	 * collection returned by storage.
	 */
	public static Set<ResponseInstanceKey> getKeysPendingSync(StorageManager storageManager) {
		Set<ResponseInstanceKey> keys = new HashSet<ResponseInstanceKey>(storageManager.getResponseKeys());
		Iterator<ResponseInstanceKey> i = keys.iterator();
		while(i.hasNext()) {
			ResponseInstanceKey key = i.next();
			if (isSyncedUp(storageManager, key)) i.remove();
		}
		return keys;
	}

	/**
	 * Reads network state from storage rather than the instance cache and ignores the retry delay,
	 * so a survey with failed answers reports as not synced even during the wait. A key with no
	 * stored local answers counts as synced.
	 */
	public static boolean isSyncedUp(StorageManager storageManager, ResponseInstanceKey key) {
		RSurvey<NAnswerSet, NAnswer> nSurvey = getNSurveyFromStorage(storageManager, key);
		if (nSurvey == null) nSurvey = new RSurvey<NAnswerSet, NAnswer>(key.getSurveyId());

		if (!needUpload(storageManager, key, nSurvey, true)) return true;

		RSurvey<RAnswerSet, RAnswer> rSurvey = getRSurveyFromStorage(storageManager, key);
		if (rSurvey == null) return true;

		return !answersNeedUpload(nSurvey, rSurvey, null);
	}
	
	/**
	 * Instance convenience that passes this process's storageManager.
	 */
	private boolean needUpload(ResponseInstanceKey key, RSurvey<NAnswerSet, NAnswer> nSurvey, boolean ignoreRetry) {
		return needUpload(storageManager, key, nSurvey, ignoreRetry);
	}

	/**
	 * If the local survey file changed after the network-state file, an upload is needed outright.
	 * Otherwise ANSWERED answers always qualify, and FATAL_FAILED answers qualify only once more
	 * than 20000 ms have passed since the network-state file changed, or at once when ignoreRetry
	 * is set. Example: a failure recorded 15 s ago with no other pending answer gives false; at 21
	 * s it gives true.
	 */
	private static boolean needUpload(StorageManager storageManager, 
									  ResponseInstanceKey key, 
									  RSurvey<NAnswerSet, NAnswer> nSurvey, 
									  boolean ignoreRetry) {
		
		boolean needUpdate = true;
		
		long nSurveyLastModified = storageManager.getNSurveyLastModified(key);
		long rSurveyLastModified = storageManager.getRSurveyLastModified(key);
		if (rSurveyLastModified > nSurveyLastModified) {
			if (Logger.V) Log.v(TAG, "needUpload: Has answers since last network file change. survey id = "+nSurvey.getId());
			needUpdate = true;
		} else {
			// failed answers are retried only after 20 seconds, unless the retry delay is ignored
			boolean enoughWaitTime = ignoreRetry 
											? true
											: (System.currentTimeMillis() - nSurveyLastModified) > 20000L;
			if (enoughWaitTime) {
				// Either state qualifies once the retry delay has passed.
				needUpdate = hasAnswersInState(nSurvey, NAnswer.NETWORK_STATE.FATAL_FAILED, NAnswer.NETWORK_STATE.ANSWERED);
			} else {
				// Within the delay only ANSWERED answers justify an upload.
				needUpdate = hasAnswersInState(nSurvey, NAnswer.NETWORK_STATE.ANSWERED);
			}
			// Logging only; the extra state check runs just when verbose logging is on.
			if (Logger.V && !ignoreRetry && needUpdate && hasAnswersInState(nSurvey, NAnswer.NETWORK_STATE.FATAL_FAILED)) {
				if (enoughWaitTime) Log.v(TAG, "needUpload: Has failed answers and retry time exceeded. Going to retry: "+nSurvey.getId());
				else if (Logger.V) Log.v(TAG, "needUpload: Has failed answers. Not retrying yet: "+nSurvey.getId());
			}
		}
		return needUpdate;
	}

	/**
	 * Returns true as soon as any answer is in one of the given states; an empty states list never
	 * matches.
	 */
	private static boolean hasAnswersInState(RSurvey<NAnswerSet, NAnswer> nSurvey, NAnswer.NETWORK_STATE ... states) {
		List<NAnswer.NETWORK_STATE> stateList = Arrays.asList(states);
		boolean hasAnswersInState = false;
		for (NAnswer nAnswer : nSurvey.getAnswers().values()) {
			if (!stateList.contains(nAnswer.getState())) continue;
			if (Logger.V) Log.v(TAG, String.format(Locale.US, "answer in state %s present for survey: %s", nAnswer.getState(), nSurvey.getId()));
			hasAnswersInState = true;
			break;
		}
		if (Logger.V && !hasAnswersInState) Log.v(TAG, String.format(Locale.US, "NSurvey (%s) is has no answers in states (%s): ", nSurvey.getId(), Arrays.asList(states)));
		return hasAnswersInState;
	}
	
	/**
	 * Listeners receive the uploaded keys except those where any answer is now FATAL_FAILED,
	 * including failures left from earlier passes.
	 */
	void sync(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseRSurveys) {
		// synchronous sync process right here.
		syncAnswerSet(sparseRSurveys);
		syncAnswers(sparseRSurveys);

		Set<ResponseInstanceKey> keys = new HashSet<ResponseInstanceKey>(sparseRSurveys.keySet());

		// remove ones with fatal failures before notifying the listeners
		Iterator<ResponseInstanceKey> iterator = keys.iterator();
		while (iterator.hasNext()) {
			ResponseInstanceKey key = iterator.next();
			RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(key);
			// Relies on the cache entry that getDataNeedingSync created for this key.
			if (hasAnswersInState(nSurvey, NAnswer.NETWORK_STATE.FATAL_FAILED)) iterator.remove();
		}
		PollingSDKContext.callOnSyncCompleteListeners(keys);
	}

	/**
	 * Posts one answer set per key before its answers are sent.
	 */
	void syncAnswerSet(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseRSurveys) {
		// building submit object from r_objects.
		// send off to the network layer
		// done
		for (ResponseInstanceKey responseInstanceKey : sparseRSurveys.keySet()) {
			RSurvey<RAnswerSet, RAnswer> rSurvey = sparseRSurveys.get(responseInstanceKey);
			AnswerSet answerSet = null;
			RAnswerSet rAnswerSet = rSurvey.getAnswerSet();
			// With no stored answer set, a new one is built from the key's context.
			if (rAnswerSet == null) rAnswerSet = new RAnswerSet(responseInstanceKey.getContext());
			answerSet = new AnswerSet();

			// NOTE - Posting using the context id that represents the instance of the event.
			answerSet.setContext(rAnswerSet.getId());

			answerSet.setMetaData(rAnswerSet.getMetadata());
			// The response is not inspected, so answer-set failures do not change any NAnswer
			// state.
			Network.submitAnswerSet(answerSet, responseInstanceKey);
		}
	}

	/**
	 * Posts each answer separately and records its outcome, then persists the whole network-state
	 * survey once per key.
	 */
	void syncAnswers(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseRSurveys) {
		for (ResponseInstanceKey responseInstanceKey : sparseRSurveys.keySet()) {
			RSurvey<RAnswerSet, RAnswer> rSurvey = sparseRSurveys.get(responseInstanceKey);
			for (RAnswer rAnswer : rSurvey.getAnswers().values()) {
				Answer answers = getConvertToServerAnswers(rAnswer);
				NetworkResponse networkResponse = Network.submitAnswers(rAnswer.getId(), answers, responseInstanceKey);
				RSurvey<NAnswerSet, NAnswer> nSurveyState = networkStateSurvey.get(responseInstanceKey);
				// Mutates the cached survey in place, so later needUpload checks in this process
				// see the new states without reloading.
				updateNetworkSurveyState(nSurveyState, rAnswer, networkResponse);
			}
			// Last touch the storage of updated n survey
			try {
				// A save failure is only logged; the cache still holds the updated states.
				storageManager.storeNSurvey(responseInstanceKey, JSONHelper.serializeRSurvey(networkStateSurvey.get(responseInstanceKey)));
			} catch (FailedToSave failedToSave) {
				if (Logger.E) Log.e(TAG, "failed to save network state." + failedToSave.getMessage(), failedToSave);
			}
		}
	}

	/**
	 * Creates the NAnswer on first upload. The first range is tested first, so 299 becomes
	 * FATAL_FAILED; effectively only 200–298 yield ACKNOWLEDGED.
	 */
	private void updateNetworkSurveyState(RSurvey<NAnswerSet, NAnswer> nSurveyState,
										  RAnswer rAnswer,
										  NetworkResponse networkResponse) {
		NAnswer nAnswer = nSurveyState.getAnswer(rAnswer.getId());
		if (nAnswer == null) {
			nAnswer = new NAnswer(rAnswer.getId());
			nSurveyState.putAnswer(nAnswer);
		}
		int responseCode = networkResponse.getResponseCode();
		if (responseCode >= 299 && responseCode <= 499) {
			nAnswer.setState(NAnswer.NETWORK_STATE.FATAL_FAILED);
		} else if (responseCode >= 200 && responseCode <= 299) {
			nAnswer.setState(NAnswer.NETWORK_STATE.ACKNOWLEDGED);
			// Recording the uploaded version lets hasServerAcknowledged detect a later local edit,
			// since the new version will differ.
			nAnswer.setVersion(rAnswer.getVersion());
		} else {
			// Codes outside both ranges, such as 1xx or 5xx, are also treated as fatal.
			nAnswer.setState(NAnswer.NETWORK_STATE.FATAL_FAILED);
		}
	}

	/**
	 * Only SELECTED choices are sent; a selected choice with a null value is still sent with its
	 * id and no value.
	 */
	private static Answer getConvertToServerAnswers(RAnswer rAnswer) {
		Answer submitAnswer = new Answer();
		ArrayList<AnswerChoice> submitChoices = new ArrayList<AnswerChoice>();
		submitAnswer.setAnswerChoices(submitChoices);

		for (UUID choiceUUID : rAnswer.getChoices().keySet()) {
			RAnswerChoice rAnswerChoice = rAnswer.getAnswerForChoice(choiceUUID);
			if (rAnswerChoice.getState().equals(RAnswerChoice.ANSWER_STATE.SELECTED)) {
				AnswerChoice answerChoice = new AnswerChoice();
				if (rAnswerChoice.getValue() != null) {
					String value = null;
					switch (rAnswerChoice.getChoiceType()) {
						case DATE:
							// DATE and TIME values go through the shared static formats, with
							// patterns dd/MM/yyyy and HH:mm.
							value = UploadSyncProcess.DATE_FORMAT
									.format(rAnswerChoice.getValue());
							break;
						case TIME:
							value = UploadSyncProcess.TIME_FORMAT
									.format(rAnswerChoice.getValue());
							break;
						case IMAGE_UPLOAD:
							// Image choices send the reference's URL when the value is an
							// ImageRef, otherwise the value's string form.
							if (rAnswerChoice.getValue() instanceof ImageRef) {
								value = ((ImageRef) rAnswerChoice.getValue()).getUrl();
							} else {
								value = rAnswerChoice.getValue().toString();
							}
						break;
						default:
							value = rAnswerChoice.getValue().toString();
					}
					answerChoice.setValue(value);
				}
				answerChoice.setChoiceId(choiceUUID);
				submitChoices.add(answerChoice);
			}
		}
		return submitAnswer;
	}

	/**
	 * Expects rAnswer's version to be non-null; answersNeedUpload skips unversioned answers before
	 * calling this.
	 */
	private static boolean hasServerAcknowledged(NAnswer nAnswer, RAnswer rAnswer) {
		return nAnswer.getState() == NAnswer.NETWORK_STATE.ACKNOWLEDGED
				&& rAnswer.getVersion().equals(nAnswer.getVersion());
	}

}
