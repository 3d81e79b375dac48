/*
 * Base for screen controllers that ties lifetimes together: bidirectional bindings and child
 * controllers are registered in one composite, so disposing a controller unbinds its properties
 * and disposes its whole subtree. Children are loaded through a per-load ControllerScopedFxWeaver,
 * linked back to their parent, and disposed on their own once their view leaves the scene graph.
 * Dialog helpers find their StackPane by walking up the parent chain, so the topmost controller
 * must supply it.
 */
package be.dormevia.vision360.ui.fx.controller;

import be.dormevia.vision360.GenericDialogComponent;
import be.dormevia.vision360.commons.enumeration.ErrorCode;

import com.jfoenix.controls.JFXDialog;

import javafx.beans.property.Property;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import net.rgielen.fxweaver.core.FxControllerAndView;
import net.rgielen.fxweaver.core.FxWeaver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import reactor.core.Disposable;
import reactor.core.Disposables;

public abstract class BaseFxController<V extends Node> implements Disposable {

	private static final Logger LOGGER = LoggerFactory.getLogger(BaseFxController.class);
	/**
	 * Holds undo actions for bindings and every registered child controller; dispose() disposes
	 * them all in one call.
	 */
	private final Disposable.Composite subscriptions = Disposables.composite();

	@Autowired
	private ApplicationContext applicationContext;

	private BaseFxController<?> parentController;

	protected BaseFxController() {
		LOGGER.debug("Create a new instance of {} ({})", this.getClass().getSimpleName(), super.hashCode());
	}

	public abstract void initialize();

	@Override
	public void dispose() {
		this.subscriptions.dispose();
		LOGGER.debug("Dispose {} ({})", this.getClass().getSimpleName(), super.hashCode());
	}

	/**
	 * Registers the matching unbind, so the link between the view and model properties lasts
	 * exactly as long as this controller.
	 */
	public <T> void bindBidirectional(final Property<T> viewProp,
	                                  final Property<T> modelProp) {
		viewProp.bindBidirectional(modelProp);
		this.subscriptions.add(() -> {
			viewProp.unbindBidirectional(modelProp);
		});
	}

	/**
	 * Does two jobs: the child is disposed along with this controller, and it gets a parent so its
	 * getDialogStackPane() calls can delegate upward.
	 */
	private void addChildController(final BaseFxController childController) {
		this.subscriptions.add(childController);
		childController.setParentController(this);
	}

	/**
	 * Each call uses a fresh weaver, so controllers nested inside the loaded view attach to the
	 * child, and the child itself attaches to this controller.
	 */
	protected <T extends BaseFxController<N>, N extends Node> FxControllerAndView<T, N> createChild(
			final Class<T> controllerClass) {
		final FxControllerAndView<T, N> child = new ControllerScopedFxWeaver(this.applicationContext).startWeaver()
		                                                                                             .load(
				                                                                                             controllerClass);
		addChildController(child.getController());
		// Dispose the child controller once its view is detached from the scene graph
		child.getView().get().parentProperty().addListener((observable, oldParent, newParent) -> {
			// Removing the child after disposing it keeps the composite from holding controllers
			// whose views are gone; a view that was never attached does not trigger this until it
			// is added and then removed.
			if (newParent == null) {
				LOGGER.debug("Unregister controller child {}", child.getController());
				child.getController().dispose();
				this.subscriptions.remove(child.getController());
			}
		});

		return child;
	}

	protected void showDialog(final JFXDialog dialog) {
		dialog.show(getDialogStackPane());
	}

	protected void showDialog(final GenericDialogComponent confirmDialogComponent) {
		confirmDialogComponent.show(getDialogStackPane());
	}

	protected void showErrorDialog(final ErrorCode errorCode) {
		// A null code and every code other than COMMUNICATION_ERROR lead to the same generic
		// dialog.
		if (errorCode == null) {
			showGenericErrorDialog();
			return;
		}

		//noinspection EnumSwitchStatementWhichMissesCases
		switch (errorCode) {
			case COMMUNICATION_ERROR:
				showConnectionErrorDialog();
				break;
			default:
				showGenericErrorDialog();
				break;
		}
	}

	protected void showConnectionErrorDialog() {
		final GenericDialogComponent connectionErrorDialog = new GenericDialogComponent();
		connectionErrorDialog.setConfirmButtonVisible(false);
		connectionErrorDialog.setHeadingText("Une erreur s'est produite");
		connectionErrorDialog.setCancelLabel("Ok");
		connectionErrorDialog.setMessageBody(
				"Une erreur s'est produite, il semblerait que vous ne soyiez pas connecté à Internet. Veuillez vérifier votre connexion et essayer à nouveau.");

		showDialog(connectionErrorDialog);
	}

	protected void showGenericErrorDialog() {
		final GenericDialogComponent connectionErrorDialog = new GenericDialogComponent();
		connectionErrorDialog.setConfirmButtonVisible(false);
		connectionErrorDialog.setHeadingText("Une erreur s'est produite");
		connectionErrorDialog.setCancelLabel("Ok");
		connectionErrorDialog.setMessageBody(
				"Une erreur imprévue s'est produite, veuillez ré-essayer. Si le problème persiste, veuillez contacter l'administrateur de l'application.");

		showDialog(connectionErrorDialog);
	}

	/**
	 * Delegates to the parent, so some controller up the chain must override this; without a
	 * parent, getParentController() returns null and the call throws a NullPointerException.
	 */
	protected StackPane getDialogStackPane() {
		return getParentController().getDialogStackPane();
	}

	public BaseFxController<?> getParentController() {
		return this.parentController;
	}

	public void setParentController(final BaseFxController<?> parentController) {
		this.parentController = parentController;
	}

	/**
	 * Scopes parent links to one load: creatorController remembers the first controller that
	 * Spring supplies for that load.
	 */
	public static class ControllerScopedFxWeaver {

		private BaseFxController creatorController;
		private final ApplicationContext context;

		public ControllerScopedFxWeaver(final ApplicationContext context) {
			this.context = context;
		}

		public FxWeaver startWeaver() {
			// The first controller created is the root; every later one becomes its child
			return new FxWeaver(cl -> {
				final BaseFxController controller = (BaseFxController) context.getBean(cl);
				if (this.creatorController == null) {
					this.creatorController = controller;
				} else {
					this.creatorController.addChildController(controller);
				}
				return controller;
			}, () -> {
			});
		}
	}

}
