/*
 * Works out how far the machine can reach in stages: a non-loopback network interface that is up,
 * DNS resolution of a public name, the backend's health endpoint and, if the backend fails, a
 * plain HEAD request to a public web site. The first stage that fails sets the returned status,
 * and any throwable turns into ERROR. The public methods rerun the whole chain on each call and
 * store the outcome in ApplicationState, so its connection info reflects the most recent probe.
 */
package be.dormevia.vision360.ui.fx.service;

import be.dormevia.vision360.commons.actuator.HealthDto;
import be.dormevia.vision360.ui.fx.enumeration.InternetConnectionStatus;
import be.dormevia.vision360.ui.fx.executor.AnonymousHttpTaskExecutor;
import be.dormevia.vision360.ui.fx.executor.HttpTaskExecutionResult;
import be.dormevia.vision360.ui.fx.state.ApplicationState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InternetConnectionService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InternetConnectionService.class);
    private final AnonymousHttpTaskExecutor httpTaskExecutor;
    private final ApplicationState state;

    @Autowired
    public InternetConnectionService(final AnonymousHttpTaskExecutor httpTaskExecutor, final ApplicationState state)
    {
        this.httpTaskExecutor = httpTaskExecutor;
        this.state = state;
    }

    /**
     * Method to get the internet connectivity and update the application state with it
     *
     * @return {@link InternetConnectionStatus}
     */
    public InternetConnectionStatus getInternetConnectionStatus()
    {
        InternetConnectionStatus currentStatus = testVisionServerStatus();
        // The shared application state is refreshed on every check, whatever the outcome.
        state.updateInternetConnectionInfo(currentStatus.isVisionServerReachable(), currentStatus.isConnectedToInternet());
        return currentStatus;
    }

    private InternetConnectionStatus testInternetConnectivity() throws IOException
    {
        LOGGER.info("Testing internet connectivity by reaching www.google.com ...");
        final URL url = new URL("http://www.google.com");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("HEAD");
        // Only a 200 answer counts as internet access; any other code gives ERROR, and an
        // IOException propagates to the caller's catch, which also gives ERROR.
        final int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
            LOGGER.info("The app has internet access");
            return InternetConnectionStatus.CONNECTED_TO_INTERNET;
        }
        LOGGER.error("The application does not have internet access");
        return InternetConnectionStatus.ERROR;
    }

    private InternetConnectionStatus testVisionServerStatus()
    {
        try
        {
            LOGGER.info("Checking physical interfaces ...");
            // Starts true and flips as soon as one interface is up and not loopback; a single such
            // interface is enough.
            boolean allInterfacesDown = true;
            final Enumeration<NetworkInterface> interfaces
                    = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isLoopback() && networkInterface.isUp())
                {
                    allInterfacesDown = false;
                }
            }
            if (allInterfacesDown)
            {
                LOGGER.error("All physical interfaces are down !");
                return InternetConnectionStatus.ALL_INTERFACES_DOWN;
            }
            if (LOGGER.isInfoEnabled())
            {
                LOGGER.info("At least one physical interface is up !");
            }

            LOGGER.info("Checking DNS configuration ...");
            // A failed lookup throws UnknownHostException, which the outer catch turns into ERROR.
            final List<String> addresses
                    = Arrays.stream(InetAddress.getAllByName("dns.google.com"))
                    .map(InetAddress::getHostAddress)
                    .collect(Collectors.toList());
            // Both fixed addresses must be among the resolved ones; if either is missing the
            // result is NO_DNS.
            if (!addresses.contains("8.8.8.8") || !addresses.contains("8.8.4.4"))
            {
                LOGGER.error("DNS configuration seems to be wrong !");
                return InternetConnectionStatus.NO_DNS;
            }
            if (LOGGER.isInfoEnabled())
            {
                LOGGER.info("DNS configuration is good !");
            }

            LOGGER.info("Trying to reach Vision360 backend server ...");
            // An empty path sends a GET to the executor's base address and reads the answer as a
            // health report.
            final HttpTaskExecutionResult<HealthDto> callResult = this.httpTaskExecutor.get("", HealthDto.class);
            final HealthDto healthResult
                    = callResult != null && callResult.getResponseData().isPresent()
                    ? callResult.getResponseData().get()
                    : null;
            // The status is compared case-insensitively with "UP"; a null status throws and ends
            // as ERROR.
            if (healthResult != null
                    && healthResult.getStatus().equalsIgnoreCase("UP"))
            {
                LOGGER.info("Everything seems good !");
                return InternetConnectionStatus.VISION_SERVER_REACHABLE;
            }
            LOGGER.warn("Attempt to access Vision360 main server failed");
            // When the backend is down, the public site check tells apart a backend failure with
            // internet access from no internet at all.
            return testInternetConnectivity();
        }
        catch (Throwable t)
        {
            LOGGER.error("The server is not ready !", t);
            return InternetConnectionStatus.ERROR;
        }
    }

    /**
     * Each call runs the full probe chain and updates the state, so asking both questions probes
     * twice.
     */
    public boolean isConnectedToInternet()
    {
        return getInternetConnectionStatus().isConnectedToInternet();
    }

    public boolean isVisionServerReachable()
    {
        return getInternetConnectionStatus().isVisionServerReachable();
    }
}
