/*
 * Spring component whose web client targets the API URL with Basic authentication; setCredentials
 * creates that client, so it must run before any request.
 */
package be.dormevia.vision360.ui.fx.executor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

@Component
public class AuthenticatedHttpTaskExecutor extends HttpTaskExecutor {

	public void setCredentials(String username, String password) {
		// Each call replaces the previous client, and the codec buffer is raised to 128 MiB
		// (134,217,728 bytes) so large bodies can be decoded in memory.
		webClient = WebClient.builder()
				.baseUrl(getServerApiUrl())
				.defaultHeaders(header -> header.setBasicAuth(username, password))
				.exchangeStrategies(ExchangeStrategies
						.builder()
						.codecs(configurer -> configurer
								.defaultCodecs()
								.maxInMemorySize(128 * 1024 * 1024))
						.build())
				.build();
	}
}
