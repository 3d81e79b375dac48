/*
 * Carries either a decoded response body or an ErrorCode from an HTTP call. Each is held as an
 * Optional, so a null argument leaves it empty, and isError looks only at the error code.
 */
package be.dormevia.vision360.ui.fx.executor;

import be.dormevia.vision360.commons.enumeration.ErrorCode;

import java.util.Optional;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class HttpTaskExecutionResult<T> {

	private Optional<T> responseData = Optional.empty();
	private Optional<ErrorCode> errorCode = Optional.empty();


	public HttpTaskExecutionResult(T responseData) {
		this.responseData = Optional.ofNullable(responseData);
	}

	public HttpTaskExecutionResult(ErrorCode errorCode) {
		this.errorCode = Optional.ofNullable(errorCode);
	}

	public boolean isError() {
		return errorCode.isPresent();
	}

	/**
	 * Sets both values at once, so unlike the constructors it can produce a result that holds data
	 * and an error together.
	 */
	public static <T> HttpTaskExecutionResult<T> of(T responseData, ErrorCode errorCode) {
		var result = new HttpTaskExecutionResult<T>();
		result.responseData = Optional.ofNullable(responseData);
		result.errorCode = Optional.ofNullable(errorCode);
		return result;
	}
}
