/*
 * Wraps the Twitter REST method objects for one account. Each public call loads credentials
 * through getCredentials, builds a method object, sets its parameters, runs execute() and returns
 * what the object parsed. Most calls pass straight through. showUser adds one delayed retry, and
 * getUserTimeline marks other users' tweets on the signed-in user's own timeline as retweeted.
 * findFriendSuggestions collects every contact email and mobile number, sends them through
 * lookupUsers in batches of up to 100 built by appendIdBatch, and keeps only users not yet
 * followed, linking each one to the raw contact it matched.
 */
package com.htc.htctwitter.account;

import android.content.Context;
import android.text.TextUtils;

import com.htc.htctwitter.TwitterAccountUtils.DebugLog;
import com.htc.htctwitter.method.BeFriend;
import com.htc.htctwitter.method.GetHomeTimeline;
import com.htc.htctwitter.method.GetIds;
import com.htc.htctwitter.method.GetListTimeline;
import com.htc.htctwitter.method.GetLists2;
import com.htc.htctwitter.method.GetReplies;
import com.htc.htctwitter.method.GetUserTimeline;
import com.htc.htctwitter.method.LookupUsers;
import com.htc.htctwitter.method.Show;
import com.htc.htctwitter.model.ApiException;
import com.htc.htctwitter.model.Status;
import com.htc.htctwitter.model.TwitterList;
import com.htc.htctwitter.model.TwitterUser;
import com.htc.htctwitter.oauth.OAuthCredentials;
import com.htc.peopleyouknow.ContactData;
import com.htc.peopleyouknow.FriendSuggestion;
import com.htc.sphere.operation.ParamSource;
import com.htc.sphere.exception.OperationException;

import java.util.ArrayList;
import java.util.List;

public final class TwitterApiWrapper {
	private final Context context;
	private final String username;
	private final String userId;

	/**
	 * Copies the account's name and id once, so later changes to the TwitterAccount are not seen
	 * here.
	 */
	public TwitterApiWrapper(Context context, TwitterAccount twitterAccount) {
		this.context = context;
		this.username = twitterAccount.getUsername();
		this.userId = twitterAccount.getUserId();
	}

	/**
	 * Appends up to 100 entries of the list to the builder, each followed by a comma.
	 * @return whether more entries remain after this batch.
	 */
	private boolean appendIdBatch(StringBuilder appendStr
							    , ArrayList<String> contactList
							    , int listSize, int requestIdx, boolean finalBatch) {
		boolean finalResult = false;
		int offset = 0;
		int endIdx = 0;
		
		// A null or empty list, or a count that has run down to zero or below, appends nothing and
		// reports no further batches.
		if (contactList == null || listSize <= 0) {
			finalResult = false;
		} else if (listSize <= 100) {
			// finalBatch is the caller's flag from the last pass. While it is still true, the
			// remaining listSize entries (at most 100) starting at requestIdx form the last batch.
			if (finalBatch) {
				offset = requestIdx;
				endIdx = offset + listSize;
			} else {
				// The list's last batch went out on an earlier pass, so nothing is appended again.
				endIdx = offset;
			}
			
			for(int i=offset; i<endIdx; i++) {
				appendStr.append(contactList.get(i)).append(",");
			}
			
			finalResult = false;
			
		} else {
			// With 250 entries the caller passes counts 250, 150 and 50 with requestIdx 0, 100 and
			// 200. The first two passes take 100 entries here and return true; the third takes
			// entries 200 to 249 in the branch above and returns false.
			offset = requestIdx;
			
			for (int i=offset; i<offset + 100; i++) {
				appendStr.append(contactList.get(i)).append(",");
			}
			
			finalResult = true;
		}

		return finalResult;
	}	
	
	/**
	 * Called once per request, so each method object gets the result of its own
	 * AuthLoader.loadAccount call.
	 */
	private ParamSource getCredentials() {
		return AuthLoader.loadAccount(context);
	}

	/**
	 * Used by getFriendIds. The type selects which id list GetIds fetches, and here it is only
	 * ever "friends".
	 */
	private String[] fetchIds(String type, String userId) throws ApiException {
		GetIds apiObj = new GetIds(context, getCredentials());
		apiObj.setType(type);
		apiObj.setUserId(userId);
		apiObj.execute();
		return apiObj.getIds();
	}

	/**
	 * <p>
	 * befriend user with given user id (PeopleYouKnowPlugin passes the suggestion's uid)
	 * </p>
	 * @param userId
	 *            : the user id
	 */
	public TwitterUser befriend(String userId) throws ApiException{
		// The user id is passed through unchanged; the followed user parsed from the response is
		// returned.
		BeFriend apiObj = new BeFriend(context, getCredentials());
		apiObj.setUserId(userId);
		apiObj.execute();
		return apiObj.getUser();
	}

	/**
	 * <p>
	 * get user with given screenName or userId
	 * </p>
	 */
	public TwitterUser showUser(String screenName, String userId) throws OperationException {
		TwitterUser result = null;

		Show apiObj = new Show(context, getCredentials());
		apiObj.setScreenName(screenName);
		apiObj.setUserId(userId);
		apiObj.execute();
		result = apiObj.getUser();

		// When no user is returned, wait a moment and retry the call once.
		if (result == null) {
			// There is only one retry, so if the second call also yields no user, null is
			// returned. An interrupt during the 800 ms wait surfaces as OperationException code 1.
			try {
				Thread.sleep(800L);
				apiObj.execute();
				result = apiObj.getUser();
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new OperationException(1, "Thread sleep error");
			}
		}

		return result;
	}

	/**
	 * <p>
	 * find users based on users' contacts' info
	 * </p>
	 */
	public ArrayList<FriendSuggestion> findFriendSuggestions(ContactData[] contacts)
			throws OperationException {
		ArrayList<FriendSuggestion> friendSuggestions = new ArrayList<FriendSuggestion>();
		// A null or empty contact array fails with OperationException code 1 before any request is
		// made.
		if (contacts == null || contacts.length == 0) {
			throw new OperationException(1,
					"no contact to get");
		}
		
		int mobileCount = 0;
		int emailCount = 0;
		// requestIdx is the start of the current batch in both lists. It rises by 100 each pass,
		// while each count falls by 100 after every full batch.
		int requestIdx = 0;
		// Both flags start true so the first pass runs, and a list of 100 or fewer is taken whole
		// on that pass.
		boolean moreMobileBatch = true;
		boolean moreEmailBatch = true;
		
		StringBuilder emails = new StringBuilder("");
		StringBuilder mobiles = new StringBuilder("");

		ArrayList<String> contactEmails = new ArrayList<String>();
		ArrayList<String> contactMobiles = new ArrayList<String>();

		// Emails and mobiles of all contacts are flattened into two lists in contact order, which
		// appendIdBatch then slices by index.
		for(ContactData con : contacts) {
			if (con.getEmailsList() != null && !con.getEmailsList().isEmpty()) {
				contactEmails.addAll(con.getEmailsList());
			}
			
			if (con.getMobilesList() != null && !con.getMobilesList().isEmpty()) {
				contactMobiles.addAll(con.getMobilesList());
			}
		}
		
		emailCount = contactEmails.size();
		mobileCount = contactMobiles.size();

		/*
		 * Emails and phone numbers are looked up in batches of at most 100 each.
		 */
		while (moreEmailBatch || moreMobileBatch) {
			// A list that ran out on an earlier pass arrives with its flag false and adds nothing,
			// so the loop continues only for the longer list. With 250 emails and 30 numbers, pass
			// one sends both, and passes two and three send emails alone.
			moreEmailBatch = appendIdBatch(emails, contactEmails, emailCount, requestIdx, moreEmailBatch);
			
			if (moreEmailBatch) {
				emailCount -= 100;
			}
			
			moreMobileBatch = appendIdBatch(mobiles, contactMobiles, mobileCount, requestIdx, moreMobileBatch);
			
			if (moreMobileBatch) {
				mobileCount -= 100;
			}
			
			// Drops the trailing comma so each builder holds a plain comma-joined batch such as
			// "id1,id2".
			if (emails.length() > 0) {
				emails.delete(emails.length() - 1, emails.length());
			}
			if (mobiles.length() > 0) {
				mobiles.delete(mobiles.length() - 1, mobiles.length());
			}
			
			requestIdx += 100;

			try {
				// The full email and mobile lists travel with the comma-joined batch strings, and
				// lookupUsers sets the map flag on this path.
				List<TwitterUser> result = lookupUsers("", emails.toString(), mobiles.toString(), null, contactEmails, contactMobiles);
				DebugLog.debug("TwitterApiWrapper","[ContactLookup]:userList count: " + (result == null ? 0 : result.size()));

				if (result != null && !result.isEmpty()) {
					for (TwitterUser item : result) {
						// Only users the account does not already follow become suggestions.
						if (!item.isFollowing()) {
							FriendSuggestion friendSuggestion = new FriendSuggestion();
							friendSuggestion.setFriendUID(item.getIdStr());
							friendSuggestion.setFriendName(item.getScreenName());
							if (item.getProfileImageUrl() != null) {
								friendSuggestion.setPhotoURL(item.getProfileImageUrl().toString());
							}
							friendSuggestion.setLocation(item.getLocation());
							friendSuggestion.setBio(item.getDescription());
							for (ContactData contact : contacts) {
								/*
								 * we should set the matched RawData ID as the raw where
								 * We matched the twitterUser's email or phone number
								 */
								if (TextUtils.isEmpty(item.getEmail())
										&& TextUtils.isEmpty(item.getPhone())) {
									// A user with no returned email or phone cannot be matched, so
									// the suggestion keeps no raw contact id.
									break;
								}
								if ((contact.getEmailsList() != null && contact.getEmailsList().contains(item.getEmail()))
										|| (contact.getMobilesList() != null && contact.getMobilesList().contains(item.getPhone()))) {
									// The first contact whose email or mobile list holds the
									// user's value wins, and later contacts with the same value
									// are ignored.
									friendSuggestion.setMatchedRawContactID(contact.getRawContactID());
									break;
								} else {
									continue;
								}
							}
							friendSuggestions.add(friendSuggestion);
						}
					}
				}
			} catch (NullPointerException e) {
				// A batch failing this way is logged and skipped. The loop goes on with the next
				// batch and keeps the suggestions already collected.
				e.printStackTrace();
			} catch (ClassCastException e) {
				DebugLog.warnWithException("TwitterApiWrapper",
						"[ContactLookup]doGet does not return a valid JSONArray!", e);
			} finally {
				// The builders are emptied so the next batch starts fresh, also after a failed one.
				if (emails.length() > 0) {
					emails.delete(0, emails.length());
				}
				if (mobiles.length() > 0) {
					mobiles.delete(0, mobiles.length());
				}
			}
		}

		// The returned list may be empty when no batch produced an unfollowed user.
		DebugLog.debug("TwitterApiWrapper","[ContactLookup]:FriendSuggestion count: " + friendSuggestions.size());
		return friendSuggestions;
	}

	public List<TwitterList> getLists() throws ApiException {
		GetLists2 apiObj = new GetLists2(context, getCredentials());
		apiObj.execute();
		return apiObj.getLists();
	}

	public List<Status> getHomeTimeline(int count, boolean includeEntities)
			throws ApiException {
		DebugLog.debug("TwitterApiWrapper","Get Home Timeline Start");
		// count and includeEntities are passed as given, with no paging bounds, unlike
		// getHomeTimelinePage.
		GetHomeTimeline apiObj = new GetHomeTimeline(context, getCredentials());
		apiObj.setCount(count);
		apiObj.setIncludeEntities(includeEntities);
		apiObj.execute();
		DebugLog.debug("TwitterApiWrapper","Get Home Timeline End");
		return apiObj.getTweets();
	}

	public List<Status> getUserTimeline(String userId, int count, String maxId, boolean includeEntities, boolean includeRetweets)
			throws ApiException {

		// These credentials serve only the own-timeline check below. The request loads its own
		// credentials through a second getCredentials call.
		ParamSource ps = getCredentials();

		GetUserTimeline apiObj = new GetUserTimeline(context, getCredentials());
		apiObj.setUserId(userId);
		apiObj.setCount(count);
		apiObj.setMaxId(maxId);
		apiObj.setIncludeEntities(includeEntities);
		apiObj.setIncludeRetweets(includeRetweets);
		apiObj.execute();
		List<Status> result = apiObj.getTweets();

		// Marking applies only to OAuth credentials and a non-empty userId. The value "-1" is
		// excluded explicitly below.
		if (ps != null && (ps instanceof OAuthCredentials) && !TextUtils.isEmpty(userId)) {
			OAuthCredentials auth = (OAuthCredentials) ps;
			// On the signed-in user's own timeline, tweets by other users are marked as retweeted
			if (!"-1".equals(userId) && userId.equals(auth.getUserId())) {
				for (Status item : result) {
					TwitterUser u = item.getUser();
					// With signed-in id "42", a status whose author id is "7" is set retweeted,
					// while one by "42" is left unchanged.
					if (u != null && !userId.equals(u.getIdStr())) {
						item.setRetweeted(true);
					}
				}
			}
		}

		return result;
	}

	public List<Status> getListTimeline(String listId, int count, boolean includeRetweets, boolean includeEntities)
			throws ApiException {
		GetListTimeline apiObj = new GetListTimeline(context, getCredentials());
		apiObj.setListId(listId);
		apiObj.setCount(count);
		apiObj.setIncludeRetweets(includeRetweets);
		apiObj.setIncludeEntities(includeEntities);
		apiObj.execute();
		return apiObj.getTweets();
	}

	public List<Status> getHomeTimelinePage(String sinceId, String maxId,
			int count, boolean includeEntities) throws ApiException {
		List<Status> statuses = null;
		// sinceId and maxId bound the page and are set as given, including null.
		GetHomeTimeline apiObj = new GetHomeTimeline(context, getCredentials());
		apiObj.setSinceId(sinceId);
		apiObj.setMaxId(maxId);
		apiObj.setCount(count);
		apiObj.setIncludeEntities(includeEntities);
		apiObj.execute();
		statuses = apiObj.getTweets();
		DebugLog.debug("TwitterApiWrapper","size = " + statuses.size());
		return statuses;
	}

	public List<Status> getListTimelineFor(String listId, String sinceId,
			String maxId, int count, boolean includeRetweets,
			boolean includeEntities) throws ApiException {
		// Same request as getListTimeline, plus sinceId and maxId to page through the list.
		GetListTimeline apiObj = new GetListTimeline(context, getCredentials());
		apiObj.setListId(listId);
		apiObj.setSinceId(sinceId);
		apiObj.setMaxId(maxId);
		apiObj.setCount(count);
		apiObj.setIncludeRetweets(includeRetweets);
		apiObj.setIncludeEntities(includeEntities);
		apiObj.execute();
		return apiObj.getTweets();
	}

	public List<TwitterUser> lookupUsers(String screenName,
			String email, String phone, ArrayList<String> screenNames,
			ArrayList<String> emails, ArrayList<String> mobiles)
			throws ApiException {
		// findFriendSuggestions calls this with an empty screen name. The map flag is always set
		// here, unlike in lookupUsersById.
		LookupUsers apiObj = new LookupUsers(context, getCredentials());
		apiObj.setScreenName(screenName);
		apiObj.setEmail(email);
		apiObj.setPhone(phone);
		apiObj.setMapFlag(true);
		apiObj.setLookupLists(screenNames, emails, mobiles);
		apiObj.execute();
		return apiObj.getUsers();
	}

	public List<Status> getReplies(int count, boolean includeEntities)
			throws ApiException {
		GetReplies apiObj = new GetReplies(context, getCredentials());
		apiObj.setCount(count);
		apiObj.setIncludeEntities(includeEntities);
		apiObj.execute();
		return apiObj.getTweets();
	}

	public List<TwitterUser> lookupUsersById(String userId)
			throws ApiException {
		// Only the user id is set. Screen name, email, phone and the map flag stay at whatever
		// LookupUsers holds by default.
		LookupUsers apiObj = new LookupUsers(context, getCredentials());
		apiObj.setUserId(userId);
		apiObj.execute();
		return apiObj.getUsers();
	}

	public List<Status> getRepliesFrom(String maxId,
			String sinceId, int count, boolean includeEntities)
			throws ApiException {
		// Paged form of getReplies, bounded by maxId and sinceId.
		GetReplies apiObj = new GetReplies(context, getCredentials());
		apiObj.setMaxId(maxId);
		apiObj.setSinceId(sinceId);
		apiObj.setCount(count);
		apiObj.setIncludeEntities(includeEntities);
		apiObj.execute();
		return apiObj.getTweets();
	}

	/**
	 * Delegates to fetchIds with the "friends" type for the given user.
	 */
	public String[] getFriendIds(String userId) throws ApiException {
		return fetchIds("friends", userId);
	}
}
