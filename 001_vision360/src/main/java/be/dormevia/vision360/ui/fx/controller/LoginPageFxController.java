/*
 * Drives the login window in two stages. When initialize() runs, it installs its own scene on the
 * main stage, makes the window draggable and asks an optional remote URL which client versions are
 * accepted. If the current version is not listed, it shows an update link; otherwise it reveals
 * the login form. login() validates the fields, then starts the main application on a background
 * Task whose progress feeds the progress bar, and it either fades into the main window or maps the
 * exception to a message.
 */
package be.dormevia.vision360.ui.fx.controller;

import be.dormevia.vision360.commons.dto.ClientVersionDto;
import be.dormevia.vision360.ui.fx.application.SpringContextManager;
import be.dormevia.vision360.ui.fx.service.PropertyReaderHelper;
import be.dormevia.vision360.ui.security.UnknownLocalUserException;
import be.dormevia.vision360.ui.security.WrongPasswordException;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;

import javafx.animation.FadeTransition;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import net.rgielen.fxweaver.core.FxmlView;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

@Component
@Scope("prototype")
@FxmlView("loginpage/loginpage.fxml")
public class LoginPageFxController extends BaseFxController<Pane> {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoginPageFxController.class);
	/**
	 * The main stage; initialize() replaces its scene with this page.
	 */
	private final Stage stage;
	private final SpringContextManager springCtxMgr;

	private final HostServices hostServices;
	private final VersionController versionController;
	@FXML
	public AnchorPane loginPanel;
	@FXML
	public JFXProgressBar progressBar;
	@FXML
	public Label progressLabel;
	@FXML
	public AnchorPane actualLoginPanel;
	@FXML
	public AnchorPane preparationLoginPanel;

	@FXML
	public AnchorPane checkVersionPanel;
	@FXML
	public JFXProgressBar checkVersionProgressBar;
	@FXML
	public VBox wrongVersionBox;
	@FXML
	public JFXButton correctVersionUrl;

	@FXML
	public TextField userField;
	@FXML
	public TextField pwdField;
	@FXML
	public Button loginButton;
	@FXML
	public Label errorLabel;
	@FXML
	public Label versionLabel;
	/**
	 * Pointer position inside the scene at mouse press, so dragging moves the window without
	 * jumping; pressing at sceneX 40 and dragging to screenX 540 puts the stage at x 500.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	/**
	 * Thread running the login task; dispose() interrupts it.
	 */
	private Thread backgroundTasks;

	public LoginPageFxController(final Stage mainStage, final SpringContextManager springCtxMgr,
	                             final HostServices hostServices, final VersionController versionController) {
		this.stage = mainStage;
		this.springCtxMgr = springCtxMgr;
		this.hostServices = hostServices;
		this.versionController = versionController;
	}

	@Override
	@FXML
	public void initialize() {
		final Scene loginScene = new Scene(this.loginPanel);
		loginScene.setFill(Color.TRANSPARENT);
		this.stage.setScene(loginScene);

		// Let the user drag the window by the login panel
		this.loginPanel.setOnMousePressed(event -> {
			this.xOffset = event.getSceneX();
			this.yOffset = event.getSceneY();
		});
		this.loginPanel.setOnMouseDragged(event -> {
			this.stage.setX(event.getScreenX() - this.xOffset);
			this.stage.setY(event.getScreenY() - this.yOffset);
		});

		this.versionLabel.setStyle("-fx-font-family: 'Quicksand Light'");

		// Only the version-check panel is visible until the check resolves to either the update
		// box or the login form.
		this.checkVersionPanel.setVisible(true);
		this.preparationLoginPanel.setVisible(false);
		this.actualLoginPanel.setVisible(false);

		final String currentVersion = this.versionController.getCurrentVersion();
		this.versionLabel.setText("Version " + currentVersion);

		checkNewVersion(currentVersion);
	}


	private void checkNewVersion(final String currentVersion) {
		LOGGER.debug("My current version is " + currentVersion);
		// With no newVersionUrl property, the check is skipped and the form is shown at once.
		final String urlToCheckLatestVersion = PropertyReaderHelper.getPropertyOrDefault("newVersionUrl", null);

		if (StringUtils.isNotBlank(urlToCheckLatestVersion)) {
			LOGGER.debug("Let's check latest version at '{}'", urlToCheckLatestVersion);

			try {
				// The request is asynchronous and its callback runs off the FX thread, which is
				// why UI changes go through Platform.runLater.
				WebClient.builder()
				         .build()
				         .get()
				         .uri(urlToCheckLatestVersion)
				         .exchangeToMono(response -> response.bodyToMono(ClientVersionDto.class))
				         .defaultIfEmpty(new ClientVersionDto())
				         .doOnError(e -> appSeemsUpToDate())
				         .subscribe(response -> {
					         try {
						         if (response != null) {
							         LOGGER.info("Latest version JSON is : {}", response);
							         // A null version list counts as up to date; a list that lacks
							         // the current version blocks login, for example ["1.2","1.3"]
							         // with current "1.1".
							         if (response.getVersions() != null && !response.getVersions().contains(currentVersion)) {
								         Platform.runLater(() -> {
									         this.checkVersionProgressBar.setVisible(false);
									         this.wrongVersionBox.setVisible(true);
									         this.correctVersionUrl.setText(response.getUrl());
									         // Opening the download page also closes the
									         // application.
									         this.correctVersionUrl.setOnAction(e -> {
										         this.hostServices.showDocument(response.getUrl());
										         exit();
									         });
								         });

							         } else {
								         appSeemsUpToDate();
							         }
						         } else {
							         appSeemsUpToDate();
						         }
					         } catch (final Throwable exception) {
						         LOGGER.warn("Cannot get latest version info", exception);
						         appSeemsUpToDate();
					         }
				         });
			} catch (final Throwable exception) {
				LOGGER.warn("Cannot get latest version info", exception);
				appSeemsUpToDate();
			}
		} else {
			appSeemsUpToDate();
		}
	}

	/**
	 * Safe to call from any thread because it switches to the FX thread before touching the
	 * panels.
	 */
	void appSeemsUpToDate() {
		LOGGER.info("Let's consider the app as 'up-to-date' ! Continue ...");
		Platform.runLater(() -> {
			this.checkVersionPanel.setVisible(false);
			this.preparationLoginPanel.setVisible(false);
			this.actualLoginPanel.setVisible(true);
		});
	}

	@FXML
	void exit() {
		// A close-request event runs the stage's close handlers as if the user had closed the
		// window.
		this.stage.fireEvent(new WindowEvent(this.stage, WindowEvent.WINDOW_CLOSE_REQUEST));
	}

	@Override
	public void dispose() {
		// Null until login() has run at least once.
		if (this.backgroundTasks != null) {
			this.backgroundTasks.interrupt();
		}

		super.dispose();
	}

	public void login() {
		final String username = this.userField.getText();
		final String password = this.pwdField.getText();

		// Only the first missing field is reported; the username is checked before the password.
		if (StringUtils.isBlank(username)) {
			this.errorLabel.setText("Veuillez indiquer votre nom d'utilisateur");
			return;
		}
		if (StringUtils.isBlank(password)) {
			this.errorLabel.setText("Veuillez indiquer votre mot de passe");
			return;
		}

		LOGGER.debug("Logging in for user '{}'", username);

		this.errorLabel.setText("");
		// Disabling the button and hiding the form stops a second login from starting while this
		// one runs.
		this.loginButton.setDisable(true);
		this.actualLoginPanel.setVisible(false);
		this.preparationLoginPanel.setVisible(true);

		final Task<Void> loadingTask = new Task<Void>() {
			// Runs on the background thread; progress goes from 1 of 2 (half) before
			// startMainApplication to 2 of 2 after it. Rethrowing marks the task as failed, so the
			// onFailed handler runs.
			@Override
			protected Void call() throws Exception {
				updateProgress(1, 2);
				updateMessage("Connexion à votre compte");
				try {
					springCtxMgr.startMainApplication(username, password);
				} catch (final Exception e) {
					LOGGER.error("Login failure", e);
					throw e;
				}
				updateProgress(2, 2);
				updateMessage("Démarrage de votre session de travail");
				return null;
			}
		};
		loadingTask.setOnSucceeded(successEvent -> {
			this.stage.toFront();
			// The progress property must be unbound first, because setting a bound JavaFX property
			// throws.
			this.progressBar.progressProperty().unbind();
			this.progressBar.setProgress(1.0);
			final FadeTransition fadePreparationPanel = new FadeTransition(Duration.seconds(1.2),
					this.preparationLoginPanel);
			fadePreparationPanel.setFromValue(1.0);
			fadePreparationPanel.setToValue(0.0);
			// The main application is shown only after the 1.2-second fade ends.
			fadePreparationPanel.setOnFinished(actionEvent -> {
				this.springCtxMgr.showMainApplication();
			});
			fadePreparationPanel.play();
		});
		loadingTask.setOnFailed(failureEvent -> {
			String errorMessage = "Une erreur s'est produite, veuillez réessayer";
			// IllegalArgumentException, UnknownLocalUserException and WrongPasswordException get
			// specific messages; any other exception gets the generic one. The form and button are
			// then restored so the user can retry.
			if (failureEvent.getSource()
			                .getException() instanceof IllegalArgumentException) {
				errorMessage = "Le nom d'utilisateur semble contenir des caractères non-autorisés.";
			} else if (failureEvent.getSource()
			                       .getException() instanceof UnknownLocalUserException) {
				errorMessage = "Il semble que ce soit votre première connexion. Veuillez le faire en ligne !";
			} else if (failureEvent.getSource()
			                       .getException() instanceof WrongPasswordException) {
				errorMessage = "Votre mot de passe est incorrect !";
			}

			LOGGER.error("An error occurred while logging in ({})", errorMessage, failureEvent.getSource()
			                                                                                  .getException());

			this.actualLoginPanel.setVisible(true);
			this.preparationLoginPanel.setVisible(false);
			this.errorLabel.setText(errorMessage);
			this.loginButton.setDisable(false);
		});
		// Bound before the thread starts, so the first progress update is not missed.
		this.progressBar.progressProperty()
		                .bind(loadingTask.progressProperty());
		this.progressLabel.textProperty()
		                  .bind(loadingTask.messageProperty());
		this.backgroundTasks = new Thread(loadingTask);
		this.backgroundTasks.start();
	}
}
