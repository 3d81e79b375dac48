/*
 * Spring component whose web client is built once, at construction, against the health URL and
 * sends no credentials.
 */
package be.dormevia.vision360.ui.fx.executor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

@Component
public class AnonymousHttpTaskExecutor extends HttpTaskExecutor {

	public AnonymousHttpTaskExecutor() {
		webClient = WebClient.builder().baseUrl(getServerHealthUrl()).build();
	}

}
