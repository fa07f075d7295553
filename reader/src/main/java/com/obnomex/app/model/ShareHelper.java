/*
 * Decides whether an article's group may get a share-plus URL, fetches that URL off the main
 * thread, and maps share targets and article action places to fixed names. sharePlusUrlEnabled
 * matches the parent group id against two comma-separated app parameters. getSharePlusUrlToken
 * starts a ShareUrlFetchTask, which repeats that check and posts the article's hermesId with a
 * token to the URL in the hashSharePlusUrl parameter. Its onPostExecute announces the result
 * through the EV_ARTICLE_SHARE_URL_READY event, so callers must listen for that event rather than
 * expect a return value.
 */
package com.obnomex.app.model;

import android.os.AsyncTask;

import com.obnomex.app.Consts;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareHelper
{
	private static final String DBG_TAG = ShareHelper.class.getSimpleName();
	private static final boolean DBG = false;

	public enum ArticleActionPlace
	{    //	@formatter:off
        HEADER,
        FOOTER,
        STICKY_HEADER
    }	//	@formatter:on


	public enum ShareTo
	{ //	@formatter:off
        ShareToFacebook,
        ShareToFacebookMessenger,
        ShareToTwitter,
        ShareToMail,
        ShareToWhatsApp,
        ShareToGooglePlus,
        ShareToSms,
        ShareToXing,
        ShareToLinkedIn,
        ShareToPocket,
		ShareToUnknown,
		ShareToNative,
    }	//	@formatter:on


	public static boolean sharePlusUrlEnabled(Group group)
	{
		if (group == null)
			return false;
		// Any Throwable in the lookup, such as missing app data or parameters, is swallowed and
		// the method returns false.
		try
		{
			// The parent group's id is used, so a subgroup follows its parent's setting; for
			// example, with parent id 12 and sharePlusGroups "7,12", the split gives "7" and "12"
			// and the second matches.
			String key = group.getParentGroupOrSelf().getGroupId() + "";
			// optString gives an empty string for a missing key, which splits to a single empty
			// entry that cannot equal a numeric key.
			String[] shareUrlGroups = App.get().getState().getP4PAppData().getParameters().optString("sharePlusGroups").split(",");
			for (String gs : shareUrlGroups) {
				if (gs.equalsIgnoreCase(key))
					return true;
			}

			// Checked only when sharePlusGroups had no match; a match in either list enables
			// sharing.
			shareUrlGroups = App.get().getState().getP4PAppData().getParameters().optString("shareUrlGroups").split(",");
			for (String gs : shareUrlGroups) {
				if (gs.equalsIgnoreCase(key))
					return true;
			}
        }
		catch (Throwable t)
		{ }

		return false;
	}

	/**
	 * Posted with the data array [article, issue, shareUrl], where shareUrl is null when no URL
	 * could be obtained.
	 */
	public static final String EV_ARTICLE_SHARE_URL_READY = "EV_ARTICLE_SHARE_URL_READY";

	/**
	 * Returns at once; the URL arrives only through the event. A null article starts nothing and
	 * posts no event, while a null issue still runs the task and posts a null URL.
	 */
	public static void getSharePlusUrlToken(PdfMedia.PdfArticleJson article, final Issue issue)
	{
		if (article != null)
		{
			final ShareUrlFetchTask fetchTask = new ShareUrlFetchTask(issue, article);
			fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private static final class ShareUrlFetchTask extends AsyncTask<Void, Void, String>
	{
		private PdfMedia.PdfArticleJson article;
		private Issue issue;

		ShareUrlFetchTask(Issue issue, PdfMedia.PdfArticleJson article)
		{
			this.article = article;
			this.issue = issue;
		}

		@Override
		protected final String doInBackground(Void... params)
		{
			String shareUrl = null;

			// The enablement check is repeated here on the background thread, so a disabled group
			// yields a null URL rather than a request.
			if (article != null && issue != null && sharePlusUrlEnabled(issue.getGroup()))
			{
				String hermesId = article.getContent("hermesId");
				if (hermesId != null && hermesId.length() != 0)
				{
					String url = App.get().getState().getP4PAppData().getParameters().optString("hashSharePlusUrl");
					if (url != null && url.length() != 0)
					{
						HashMap<String, String> postParams = new HashMap<String, String>();

						postParams.put("id", article.getContent("hermesId"));
						postParams.put("token", Consts.get.PLUS_SHARE_TOKEN);

						// The standard parameters are added to the same POST map; the cast expects
						// the helper to hand back a HashMap.
						postParams = (HashMap<String, String>)App.get().p4pInstanceParams().setupP4PHttpStdParams(postParams);
						try
						{
							HttpHelper.Response<String> r = HttpHelper.RequestPost(HttpHelper.getAuthorizedHttpClientBasicAuth(
									Consts.get.PLUS_SHARE_HTTP_USER, Consts.get.PLUS_SHARE_HTTP_PASS), url, postParams);

							// A non-OK status, a response without a "url" key, or any exception
							// from the request or JSON parsing leaves shareUrl null.
							if (r.httpOK())
							{
								String responseContent = r.getContent();

								// decode json response
								JSONObject jo = new JSONObject(responseContent);
								if (jo.has("url"))
									shareUrl = jo.optString("url");
							}
						}
						catch (Exception e1)
						{ }
					}
				}
			}
			return shareUrl;
		}

		@Override
		protected final void onPostExecute(String shareUrl)
		{
			super.onPostExecute(shareUrl);

			// Runs on the main thread and posts even for a null URL, so listeners always learn
			// that the fetch ended.
			EV.post(EV_ARTICLE_SHARE_URL_READY, new Object[] { article, issue, shareUrl });
		}
	}

	public static String createArticleShareUrl(final String shareCode)
	{
		try
		{
			// getString throws when sharingBaseUrl is missing, which lands in the catch and
			// returns null; otherwise the code is appended directly, so base "…/s/" and code "abc"
			// give "…/s/abc".
			return App.get().getState().getP4PAppData().getParameters().getString("sharingBaseUrl") + shareCode;
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/**
	 * Returns each constant's own name; ShareToUnknown and the default branch share one return.
	 */
	public static String getShareToName(ShareTo shareTo)
	{
		switch (shareTo)
		{
			case ShareToFacebook:
				return "ShareToFacebook";

			case ShareToFacebookMessenger:
				return "ShareToFacebookMessenger";

			case ShareToTwitter:
				return "ShareToTwitter";

			case ShareToMail:
				return "ShareToMail";

			case ShareToWhatsApp:
				return "ShareToWhatsApp";

			case ShareToGooglePlus:
				return "ShareToGooglePlus";

			case ShareToSms:
				return "ShareToSms";

			case ShareToXing:
				return "ShareToXing";

			case ShareToLinkedIn:
				return "ShareToLinkedIn";

			case ShareToPocket:
				return "ShareToPocket";

			case ShareToNative:
				return "ShareToNative";

			default:
			case ShareToUnknown:
				return "ShareToUnknown";
		}
	}

	/**
	 * HEADER and FOOTER map to German labels; any other value gives an empty string.
	 */
	public static String getArticleActionPlaceName(ArticleActionPlace articleActionPlace)
	{
		switch (articleActionPlace)
		{
			case HEADER:
				return "Artikeleinleitung";

			case FOOTER:
				return "Artikelabbinder";

			case STICKY_HEADER:
				return "StickyHeader";

			default:
				return "";
		}
	}

}
