/*
 * Shows one farm's details in a panel that stays hidden until a farm is given, and opens a map
 * search or a mail client from that farm's data. set stores the farm in an observable property and
 * binds the labels to the farm's own properties, so later edits to that farm show at once.
 * navigateToAddress and sendEmail read the stored farm, so set must run before either is called.
 */
package be.dormevia.vision360.ui.fx.controller.common;

import be.dormevia.vision360.ui.fx.controller.BaseFxController;
import be.dormevia.vision360.ui.fx.model.FarmFx;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.application.HostServices;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import net.rgielen.fxweaver.core.FxmlView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@FxmlView("farm-info.fxml")
public class FarmInfoFxController extends BaseFxController<Pane> {

    private final HostServices hostServices;
    private final SimpleObjectProperty<FarmFx> farmFx;

    @FXML
    private BorderPane farmInfoMainPanel;

    @FXML
    private Label farmDetailsTitle;

    @FXML
    private Label farmInfoName;

    @FXML
    private Label farmInfoEmail;

    @FXML
    private Label farmInfoAddress;

    @FXML
    private Label farmInfoPhone;

    @FXML
    private Label farmInfoLegalForm;

    @FXML
    private Label farmInfoSiren;


    public FarmInfoFxController(HostServices hostServices) {
        this.hostServices = hostServices;
        this.farmFx = new SimpleObjectProperty<>();
    }

    @FXML
    @Override
    public void initialize() {
        // Until set is called the property holds null, so the panel stays hidden.
        farmInfoMainPanel.visibleProperty().bind(farmFx.isNotNull());
    }

    public void set(FarmFx farmFx) {
        this.farmFx.set(farmFx);
        // Each label reads from the stored farm, so a null argument fails here after the property
        // has been set to null.
        farmDetailsTitle.textProperty().bind(this.farmFx.get().nameProperty());
        farmInfoLegalForm.textProperty().bind(this.farmFx.get().legalFormProperty());
        farmInfoName.textProperty().bind(this.farmFx.get().officialRecipientProperty());
        farmInfoEmail.textProperty().bind(this.farmFx.get().emailProperty());
        farmInfoAddress.textProperty().bind(this.farmFx.get().officialReadableAddressProperty());
        farmInfoPhone.textProperty().bind(this.farmFx.get().phoneProperty());
        // The SIREN text is copied once and does not follow later changes to the farm.
        farmInfoSiren.setText(this.farmFx.get().getSiren());
    }

    public void navigateToAddress() {
        // URLEncoder turns spaces into '+' and escapes other reserved characters so the address
        // fits in the URL path.
        hostServices.showDocument("https://www.google.com/maps/search/" + URLEncoder.encode(farmFx.get().readableOfficialAddress(true), StandardCharsets.UTF_8));
    }

    public void sendEmail() {
        hostServices.showDocument("mailto:" + farmFx.get().getEmail());
    }
}
