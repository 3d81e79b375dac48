/*
 * Sends GET, POST, PUT and DELETE requests through a WebClient supplied by a subclass, blocks for
 * each answer and folds it into an HttpTaskExecutionResult. Every public method funnels into
 * commonExecuteAndBlock, which attaches the stored session cookie, decodes 2xx bodies into the
 * requested type and maps other statuses to an ErrorCode taken from the body's message field. 2xx
 * responses refresh the session cookie, which lives in a static map, so a session obtained by one
 * executor instance is sent by all of them. Base URLs come from properties, with local defaults.
 */
package be.dormevia.vision360.ui.fx.executor;

import be.dormevia.vision360.commons.enumeration.ErrorCode;
import be.dormevia.vision360.ui.fx.service.PropertyReaderHelper;

import java.util.Collection;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

public abstract class HttpTaskExecutor {

	private static final Logger LOGGER      = LoggerFactory.getLogger(HttpTaskExecutor.class);
	private static final String COOKIE_NAME = "VISION360SESSION";

	/**
	 * Holds at most one entry, the session cookie, which is replaced whenever a 2xx response sets
	 * it again.
	 */
	private static final MultiValueMap<String, String> myCookies = new LinkedMultiValueMap<>();

	/**
	 * The web client
	 */
	protected WebClient webClient;

	/**
	 * The path and the query parameters are assembled by the URI builder relative to the client's
	 * base URL.
	 */
	public <T> HttpTaskExecutionResult<T> get(String uri, MultiValueMap<String, String> queryParams, Class<T> type) {
		return commonExecuteAndBlock(
				webClient.get()
				.uri(uriBuilder ->  uriBuilder
						.path(uri).queryParams(queryParams).build()), type);
	}

	public <T> HttpTaskExecutionResult<T> get(String uri, Class<T> type) {
		return commonExecuteAndBlock(
				webClient.get().uri(uri), type);
	}

	public <T> HttpTaskExecutionResult<T> post(String uri, Class<T> type) {
		return post(uri, type, null);
	}

	public <T> HttpTaskExecutionResult<T> post(String uri, Class<T> type, Object requestBody) {
		WebClient.RequestBodySpec request = webClient.post().uri(uri);
		// When no body is given, the request is sent without a body.
		if (requestBody != null) {
			request.bodyValue(requestBody);
		}
		return commonExecuteAndBlock(request, type);
	}

	public <T> HttpTaskExecutionResult<T> put(String uri, Class<T> type) {
		return put(uri, type, null);
	}

	public <T> HttpTaskExecutionResult<T> put(String uri, Class<T> type, Object requestBody) {
		WebClient.RequestBodySpec request = webClient.put().uri(uri);
		if (requestBody != null) {
			request.bodyValue(requestBody);
		}
		return commonExecuteAndBlock(request, type);
	}

	public <T> HttpTaskExecutionResult<T> delete(String uri, Class<T> type) {
		return commonExecuteAndBlock(webClient.delete().uri(uri), type);
	}

	private <T> HttpTaskExecutionResult<T> commonExecuteAndBlock(WebClient.RequestHeadersSpec<?> request, Class<T> type) {

		try {

			// Any exception thrown while exchanging or blocking becomes COMMUNICATION_ERROR, so
			// transport failures reach callers as results rather than exceptions.
			return request.cookies(cookies -> cookies.addAll(myCookies))
					.exchangeToMono(response -> {
						// The cookie is refreshed only on 2xx; an empty 2xx body leaves the Mono
						// empty, so block returns null instead of a result.
						if (response.statusCode().is2xxSuccessful()) {
							setCookie(response);
							return response.bodyToMono(type).map(HttpTaskExecutionResult::new);
						} else {
							LOGGER.warn("Request returned a non-2xx response");
							// A missing error body is replaced by an empty one, so
							// ErrorCode.fromValue receives a null message.
							return response.bodyToMono(ErrorMessageInResponse.class)
									.defaultIfEmpty(new ErrorMessageInResponse())
									.map(resp -> new HttpTaskExecutionResult<T>(ErrorCode.fromValue(resp.message)));
						}
					}).block();
		} catch(Exception e) {
			LOGGER.error("An error occurred during the request", e);
			return new HttpTaskExecutionResult<>(ErrorCode.COMMUNICATION_ERROR);
		}
	}

	@Data
	private static class ErrorMessageInResponse {
		private String message;
	}

	/**
	 * Scans each Set-Cookie header that mentions the session name and splits it on ';' into
	 * attributes, keeping only the one whose name matches exactly; for example
	 * "VISION360SESSION=abc; Path=/" stores abc.
	 */
	private void setCookie(ClientResponse clientResponse) {

		final Collection<String> setCookies = CollectionUtils.emptyIfNull(clientResponse.headers().header(HttpHeaders.SET_COOKIE));
		if (!setCookies.isEmpty()) {
				LOGGER.debug("HTTP response contains " + setCookies.size() + " entries for 'Set-Cookie'");
				for (String setCookie: setCookies) {
					if (setCookie.contains(COOKIE_NAME)) {
						for (var cookie : setCookie.split(";")) {
							var cookieNameValue = cookie.split("=", 2);
							// Names are compared without trimming, so an attribute that has a
							// space before its name never matches.
							if (cookieNameValue[0].equals(COOKIE_NAME)) {
								LOGGER.info("Adding cookie to next calls with name '{}'", cookieNameValue[0]);
								// Clearing first keeps a single value, so the next request always
								// sends the most recently received cookie.
								myCookies.clear();
								// The value is the text after the first '=', empty when the server clears it.
								myCookies.add(cookieNameValue[0], cookieNameValue[1]);
							}
						}
					}
				}
			}
	}

	/**
	 * Reads the apiUrl property, falls back to the local default shown below, and logs the result
	 * on every call.
	 */
	String getServerApiUrl() {
		String result = PropertyReaderHelper.getPropertyOrDefault("apiUrl", "http://localhost:8080");
		LOGGER.info("Server API URL is : {}", result);
		return result;
	}

	/**
	 * Reads the healthUrl property, falls back to the local actuator default, and logs the result
	 * on every call.
	 */
	String getServerHealthUrl() {
		String result = PropertyReaderHelper.getPropertyOrDefault("healthUrl", "http://localhost:8081/actuator");
		LOGGER.info("Server Health URL is : {}", result);
		return result;
	}
}
