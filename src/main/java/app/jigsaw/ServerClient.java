/*
 * Talks to the game's server over libGDX Net. API calls are wrapped as JSON and POSTed, while
 * photos, theme atlases and a file-size list are fetched with GET and saved locally. Network
 * callbacks are handed to Gdx.app.postRunnable, so caller listeners run on the game thread rather
 * than the network thread. The download methods share currentRequest, and downloadPhoto and
 * downloadThemeAtlas read a null value at completion as cancelled and skip notifying their
 * listener on several paths. The two API senders share lastApiCall as a one-second throttle.
 */
package app.jigsaw;

import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.files.FileHandle;
import app.api.ApiParams;
import app.api.ApiRequest;
import app.api.ApiResponse;
import app.api.DownloadListener;
import app.api.FinishCallback;
import app.api.match.MatchRequest;
import app.api.report.ReportRequest;
import app.core.JigsawGame;
import app.model.CommandType;
import app.model.PhotoCategory;
import app.model.PhotoSource;
import app.util.ActorUtils;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Pixmap;

public class ServerClient {
	private final JigsawGame context;
	private final Json json;
	/**
	 * Holds the in-flight download. Completion handlers set it back to null, and a handler that
	 * finds it already null treats the download as cancelled.
	 */
	private Net.HttpRequest currentRequest;
	/**
	 * Time of the last API send, shared by reportWrongFileSize and sendMatchFinished.
	 */
	private long lastApiCall = 0;

	public ServerClient(JigsawGame context) {
		this.context = context;
		this.json = new Json();
	}

	/**
	 * The params are serialized first and embedded as a JSON string inside ApiRequest, which is
	 * then serialized again. A failure at either step goes to onException and nothing is sent.
	 */
	private void sendRequest(CommandType command, ApiParams params, FinishCallback callback) {
		String paramsJson;
		try {
			paramsJson = json.toJson(params);
		} catch (Exception e) {
			Logger.error("API_PARAMS_JSON", e);
			callback.onException(e);
			return;
		}

		String requestJson;
		try {
			requestJson = json.toJson(new ApiRequest(command.command, paramsJson));
		} catch (Exception e) {
			callback.onException(e);
			return;
		}

		postRequest(requestJson, callback);
	}

	/** The system property jigsaw.server, when set, sends every request to that host, path kept. */
	static String redirect(String url) {
		String server = System.getProperty("jigsaw.server");
		return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	private String getStaticUrl() {
		String server = "https://s3.amazonaws.com/static.zzzgames.com/jigsaw/";
		// Characters 4 to 8 of the package name replace zzz in the bucket URL; for example, a
		// package name of com.abcdefg gives abcde. The name must be at least 9 characters long.
		String id = context.platform.getPackageName().substring(4, 9);
		return server.replace("zzz", id);
	}

	private static void reportOffline(DownloadListener listener) {
		listener.onNoInternet();
	}

	private static void reportOfflineAtlas(DownloadListener listener) {
		listener.onNoInternet();
	}

	/**
	 * Runs on the game thread, and the checks are ordered. An empty body fails with NULL_RESPONSE,
	 * a status outside 200 to 299 raises onException(null), and unparsable JSON raises onException
	 * with the parse error. Only then does the status field decide, case-insensitively, between
	 * onSuccess for OK and onFailure with the server's errorCode.
	 */
	private void handleResponse(String text, HttpStatus response, FinishCallback callback) {

		if (text == null || text.length() == 0) {
			Logger.error("API_NULL_RESPONSE");
			callback.onFailure("NULL_RESPONSE", null);
			return;
		}

		if (response.getStatusCode() <= 199 || response.getStatusCode() >= 300) {
			Logger.error("API_ERROR_HTTP_RESPONSE_NOT_SUCCESSFUL_200", "Status[" + response.getStatusCode() + "]  Text[" + text + "]");
			callback.onException(null);
			return;
		}

		ApiResponse apiResponse;
		try {
			apiResponse = json.fromJson(ApiResponse.class, text);
		} catch (Exception e) {
			Logger.error("API_ERROR_PARSING_RESPONSE_JSON", "Status[" + response.getStatusCode() + "]  Text[" + text + "]");
			callback.onException(e);
			return;
		}

		if (apiResponse.status.equalsIgnoreCase("OK")) {
			callback.onSuccess(apiResponse);
		} else {
			callback.onFailure(apiResponse.errorCode, apiResponse);
		}
	}

	private void postRequest(String text, FinishCallback callback) {

		Net.HttpRequest httpPost = new Net.HttpRequest("POST");
		httpPost.setUrl(redirect("http://api.puzzlestudio.example/spawnapi/JigsawAPI"));
		httpPost.setContent(text);
		httpPost.setTimeOut(25000);

		Net.HttpResponseListener listener = new Net.HttpResponseListener() {

			@Override
			public void handleHttpResponse(Net.HttpResponse response) {
				String text;
				HttpStatus httpResponse;
				// Reading the body and status can throw on the network thread. The error is caught
				// and delivered to onException on the game thread.
				try {
					text = response.getResultAsString();
					httpResponse = response.getStatus();
				} catch (Exception e) {
					Logger.error("API_NPE_ON_HTTP_RESPONSE", "Prolly server not responding - libgdx bug", e);
					Gdx.app.postRunnable(() -> notifyException(callback, e));
					return;
				}

				// Because non-2xx responses stop here, the status check in handleResponse only
				// ever sees 2xx codes from this path.
				if (httpResponse.getStatusCode() <= 199 || httpResponse.getStatusCode() >= 300) {
					Logger.error("API_HANDLE_HTTP_RESP_NOT_SUCCESS_200", "Status[" + httpResponse.getStatusCode() + "]  Text[" + text + "]");
					// Like the other paths, this non-2xx callback is posted to the game's thread.
					Gdx.app.postRunnable(() -> notifyException(callback, new RuntimeException("HTTP non-success return")));
					return;
				}

				// Parsing and the callback are posted through Gdx.app.postRunnable, not run on the network
				// thread.
				Gdx.app.postRunnable(() -> dispatch(text, httpResponse, callback));
			}

			@Override
			public void failed(Throwable t) {
				Logger.error("API_SEND_HTTP_ERROR", t);
				Gdx.app.postRunnable(() -> notifyError(callback, t));
			}

			@Override
			public void cancelled() {
				// A cancelled request is reported the same way as a failed one, through
				// onException.
				failed(new RuntimeException("HTTP request cancelled"));
			}

			private static void notifyException(FinishCallback callback, Exception e) {
				callback.onException(e);
			}

			private static void notifyError(FinishCallback callback, Throwable t) {
				callback.onException(t);
			}

			private void dispatch(String text, HttpStatus response, FinishCallback callback) {
				handleResponse(text, response, callback);
			}

		};

		Gdx.net.sendHttpRequest(httpPost, listener);
	}

	/**
	 * Returns the request so callers can keep it in currentRequest. The body bytes, plus the text
	 * only when returnText is set, go to onSuccess for a 200 to 299 status; any other status
	 * becomes onError. Both outcomes are posted to the game thread.
	 */
	private Net.HttpRequest downloadFile(String url, boolean returnText, DownloadListener callback) {

		Net.HttpRequest httpGet = new Net.HttpRequest("GET");
		httpGet.setUrl(redirect(url));
		httpGet.setTimeOut(15000);

		Net.HttpResponseListener listener = new Net.HttpResponseListener() {

			@Override
			public void handleHttpResponse(Net.HttpResponse response) {

				byte[] bytes = response.getResult();
				HttpStatus httpResponse = response.getStatus();

				String responseText = null;
				if (returnText) {
					responseText = response.getResultAsString();
				}

				if (httpResponse.getStatusCode() <= 199 || httpResponse.getStatusCode() >= 300) {
					Logger.error("GET_HANDLE_HTTP_RESP_NOT_SUCCESS_200", "Status[" + httpResponse.getStatusCode() + "]  Text[" + responseText + "]");
					Gdx.app.postRunnable(() -> notifyFailure(callback));
					return;
				}

				final String textFinal = responseText;
				Gdx.app.postRunnable(() -> notifySuccess(callback, textFinal, bytes));
			}

			@Override
			public void failed(Throwable t) {
				Logger.error("GET_SEND_HTTP_ERROR", t);
				Gdx.app.postRunnable(() -> notifyError(callback, t));
			}

			@Override
			public void cancelled() {
				failed(new RuntimeException("HTTP request cancelled"));
			}

			private static void notifyError(DownloadListener callback, Throwable t) {
				callback.onError(t);
			}

			private static void notifySuccess(DownloadListener callback, String text, byte[] bytes) {
				callback.onSuccess(text, bytes);
			}

			private static void notifyFailure(DownloadListener callback) {
				callback.onError(new RuntimeException("HTTP non-success return"));
			}

		};

		Gdx.net.sendHttpRequest(httpGet, listener);
		return httpGet;
	}

	public void downloadFileSizes() {
		if (!context.hasInternet()) {
			return;
		}

		String url = "https://s3.amazonaws.com/static.puzzlestudio.example/litejig/server_filesizes.txt";
		currentRequest = downloadFile(url, false, new DownloadListener() {
			@Override
			public void onSuccess(String text, byte[] bytes) {
				Gdx.app.log(getClass().getSimpleName(), "Download file sizes txt: onSuccess");
				currentRequest = null;
				// A body of 20000 bytes or less is discarded without saving or recording, so only
				// a longer body replaces the stored list.
				if (bytes == null || bytes.length <= 20000) {
					return;
				}
				ActorUtils.getFile("jigsawphotos/", "server_filesizes.txt").writeBytes(bytes, false);
				context.settingsStore.recordDownloadedFileSizes();
			}

			@Override
			public void onError(Throwable e) {
				Gdx.app.log(getClass().getSimpleName(), "ERROR - download file sizes txt: comm except: " + e.getMessage());
				currentRequest = null;
			}

			@Override
			public void onNoInternet() {
				Gdx.app.log(getClass().getSimpleName(), "ERROR - download file sizes txt: failed no internet");
				currentRequest = null;
			}
		});
	}

	public void downloadPhoto(int photoIndex, DownloadListener listener) {

		if (!context.hasInternet()) {
			// With no connection, the listener hears onNoInternet on the UI thread and no request
			// is made.
			context.platform.runOnUiThread(() -> reportOffline(listener));
			return;
		}

		String filename = ActorUtils.getPhotoFilename(photoIndex);
		String url = getStaticUrl() + filename;

		currentRequest = downloadFile(url, false, new DownloadListener() {

			@Override
			public void onSuccess(String text, byte[] bytes) {
				// Read before clearing: null here means cancelled, and the guarded calls below
				// then skip the listener, though a valid photo is still saved.
				boolean cancelled = currentRequest == null;
				currentRequest = null;
				// Bodies of 300 bytes or less are treated as errors without decoding.
				if (bytes == null || bytes.length <= 300) {
					if (!cancelled) {
						listener.onError(null);
					}
					return;
				}

				// Decoded only to read its width, then disposed; the original bytes are what get
				// written.
				Pixmap image = new Pixmap(bytes, 0, bytes.length);
				// Only images whose width is 768 or 1024 are stored. Any other value is logged and
				// reported as an error.
				if (image.getWidth() == 768 || image.getWidth() == 1024) {
					image.dispose();
					context.photoManager.needsReload = true;

					FileHandle file = context.storage.getPhotoFile(photoIndex, PhotoSource.STATIC_BIG);
					try {
						file.parent().mkdirs();
					} catch (Exception e) {
						e.printStackTrace();
					}
					file.writeBytes(bytes, false);

					if (!cancelled) {
						listener.onSuccess(text, bytes);
					}

					return;
				}

				Logger.error("ERROR - B downloaded photo with wrong size: " + image.getWidth());
				image.dispose();
				listener.onError(null);
			}

			@Override
			public void onError(Throwable e) {
				boolean cancelled = currentRequest == null;
				currentRequest = null;
				if (!cancelled) {
					listener.onError(e);
				}
			}

			@Override
			public void onNoInternet() {
				boolean cancelled = currentRequest == null;
				currentRequest = null;
				if (!cancelled) {
					listener.onNoInternet();
				}
			}
		});
	}

	public void downloadThemeAtlas(PhotoCategory category, int packIndex, DownloadListener listener) {

		if (!context.hasInternet()) {
			Gdx.app.log(getClass().getSimpleName(), "ERROR - download theme atlas: no internet");
			context.platform.runOnUiThread(() -> reportOfflineAtlas(listener));
			return;
		}

		String filename = ActorUtils.getAtlasFilename(category, packIndex);
		String url = "https://s3.amazonaws.com/static.puzzlestudio.example/litejig/" + filename;

		currentRequest = downloadFile(url, false, new DownloadListener() {

			@Override
			public void onSuccess(String text, byte[] bytes) {
				boolean cancelled = currentRequest == null;
				currentRequest = null;
				if (bytes == null || bytes.length <= 300) {
					if (!cancelled) {
						listener.onError(null);
					}
					return;
				}

				// Only packs with index 1 or higher are decoded, and they must be exactly 1024
				// pixels wide. Pack 0 is saved without that check.
				if (packIndex >= 1) {
					Pixmap image = new Pixmap(bytes, 0, bytes.length);
					if (image.getWidth() != 1024) {
						Logger.error("ERROR - downloaded theme atlas with wrong size: " + image.getWidth());
						image.dispose();
						listener.onError(null);
						return;
					}
					image.dispose();
				}

				// Saved under jigsawphotos/smallpacks/ with the same filename used in the URL, and
				// the listener gets null text with the bytes.
				FileHandle file = ActorUtils.getFile("jigsawphotos/smallpacks/", filename);
				file.writeBytes(bytes, false);
				listener.onSuccess(null, bytes);
			}

			@Override
			public void onError(Throwable e) {
				Gdx.app.log(getClass().getSimpleName(), "ERROR - download theme atlas: comm except: " + e.getMessage());
				boolean cancelled = currentRequest == null;
				currentRequest = null;
				if (!cancelled) {
					listener.onError(e);
				}
			}

			@Override
			public void onNoInternet() {
				Gdx.app.log(getClass().getSimpleName(), "ERROR - download theme atlas: failed no internet");
				boolean cancelled = currentRequest == null;
				currentRequest = null;
				if (!cancelled) {
					listener.onNoInternet();
				}
			}
		});
	}

	public void reportWrongFileSize(String filename) {
		// Drops the call silently when another API send happened less than 1000 ms ago. The timer
		// is shared with sendMatchFinished, so a report at 0 ms blocks a match send at 500 ms.
		if (lastApiCall + 1000 > System.currentTimeMillis()) {
			return;
		}
		lastApiCall = System.currentTimeMillis();

		ReportRequest params = new ReportRequest(context.platform.getDeviceId(), filename);

		sendRequest(CommandType.WRONG_FILE_SIZE, params, new FinishCallback() {
			@Override
			public void onException(Throwable e) {
				Logger.error("API_SEND_WRONG_FILE_SIZE_EXCEPT", e);
			}

			@Override
			public void onFailure(String errorCode, ApiResponse result) {
				Logger.error("API_SEND_WRONG_FILE_SIZE_NOK", "NOK reason: " + errorCode);
			}

			// Success needs no action; errors are only logged.
			@Override
			public void onSuccess(ApiResponse result) {
			}
		});
	}

	public void sendMatchFinished(FinishCallback callback) {
		// Within 1000 ms of any earlier API send, the request is dropped and callback is never
		// invoked.
		if (lastApiCall + 1000 > System.currentTimeMillis()) {
			return;
		}
		lastApiCall = System.currentTimeMillis();

		// The category sent is the board's puzzle size as a string. Piece count, interlock flag,
		// board size and final time come from the same settings at call time.
		String category = context.settings.board.puzzleSize.toString();

		MatchRequest matchRequest = new MatchRequest(
				context.platform.getDeviceId(), category, context.settings.board.texture.pieceCount,
				context.settings.board.interlocked,
				context.settings.board.size, context.settings.finalTime
		);

		sendRequest(CommandType.MATCH_FINISHED, matchRequest, callback);
	}
}
