/*
 * Turns a farm entity into a read-only JavaFX view model. The static map methods feed every entity
 * field into FarmFxBuilder, whose build creates the instance through the private constructor and
 * wraps each value in its own read-only string property. Build also derives two display strings,
 * the official and mailing addresses, from street, postal code and locality, joined by either a
 * CRLF line break or a dash separator chosen per address. The class has no setters, so showing a
 * changed farm means mapping a new instance.
 */
package be.dormevia.vision360.ui.fx.model;

import be.dormevia.vision360.commons.entity.Farm;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

public class FarmFx extends RootFx {

    /**
     * Each property field is assigned only by FarmFxBuilder.build and is null before that, which
     * is why construction goes through the builder.
     */
    private ReadOnlyStringProperty siren;
    private ReadOnlyStringProperty name;
    private ReadOnlyStringProperty legalForm;
    private ReadOnlyStringProperty officialRecipient;
    private ReadOnlyStringProperty officialStreet;
    private ReadOnlyStringProperty officialAdditionalInfo;
    private ReadOnlyStringProperty officialPostalCode;
    private ReadOnlyStringProperty officialLocality;
    private ReadOnlyStringProperty mailingRecipient;
    private ReadOnlyStringProperty mailingStreet;
    private ReadOnlyStringProperty mailingAdditionalInfo;
    private ReadOnlyStringProperty mailingPostalCode;
    private ReadOnlyStringProperty mailingLocality;
    private ReadOnlyStringProperty phone;
    private ReadOnlyStringProperty mobilePhone;
    private ReadOnlyStringProperty email;

    /**
     * Derived once at build time from the builder's raw street, postal code and locality strings,
     * so it holds the separator choice made when the farm was mapped.
     */
    private ReadOnlyStringProperty officialReadableAddress;
    private ReadOnlyStringProperty mailingReadableAddress;


    /**
     * Private so that instances only come from the builder, which fills every property field right
     * after this call.
     */
    private FarmFx(long id, String uuid) {
        super(id, uuid);
    }

    /**
     * Shortcut that renders both readable addresses on a single line with the dash separator.
     */
    public static FarmFx map(Farm farm) {
        return map(farm, false, false);
    }

    /**
     * The two flags pick, per address, the CRLF line break instead of " - " in the stored readable
     * address. For example, official street "Main St 5", postal code "4000" and locality "Town"
     * give "Main St 5 - 4000 Town" with false and "Main St 5\r\n4000 Town" with true. Recipient
     * and additional info are not part of the readable text.
     */
    public static FarmFx map(Farm farm, boolean splitOfficialAddress, boolean splitMailingAddress) {
        return FarmFxBuilder.instance()
                .id(farm.getId())
                .uuid(farm.getUuid())
                .siren(farm.getSiren())
                .name(farm.getName())
                .legalForm(farm.getLegalForm())
                .officialRecipient(farm.getOfficialRecipient())
                .officialStreet(farm.getOfficialStreet())
                .officialAdditionalInfo(farm.getOfficialAdditionalInfo())
                .officialPostalCode(farm.getOfficialPostalCode())
                .officialLocality(farm.getOfficialLocality())
                .mailingRecipient(farm.getMailingRecipient())
                .mailingStreet(farm.getMailingStreet())
                .mailingAdditionalInfo(farm.getMailingAdditionalInfo())
                .mailingPostalCode(farm.getMailingPostalCode())
                .mailingLocality(farm.getMailingLocality())
                .phone(farm.getPhone())
                .mobilePhone(farm.getMobilePhone())
                .email(farm.getEmail())
                .splitOfficialAddressOnTwoLines(splitOfficialAddress)
                .splitMailingAddressOnTwoLines(splitMailingAddress)
                .build();
    }

    /**
     * Each getter returns the current property value, and the matching xxxProperty method exposes
     * the property itself for binding in views.
     */
    public String getSiren() {
        return siren.get();
    }

    public ReadOnlyStringProperty sirenProperty() {
        return siren;
    }

    public String getName() {
        return name.get();
    }

    public ReadOnlyStringProperty nameProperty() {
        return name;
    }

    public String getLegalForm() {
        return legalForm.get();
    }

    public ReadOnlyStringProperty legalFormProperty() {
        return legalForm;
    }

    public String getOfficialRecipient() {
        return officialRecipient.get();
    }

    public ReadOnlyStringProperty officialRecipientProperty() {
        return officialRecipient;
    }

    public String getOfficialStreet() {
        return officialStreet.get();
    }

    public ReadOnlyStringProperty officialStreetProperty() {
        return officialStreet;
    }

    public String getOfficialAdditionalInfo() {
        return officialAdditionalInfo.get();
    }

    public ReadOnlyStringProperty officialAdditionalInfoProperty() {
        return officialAdditionalInfo;
    }

    public String getOfficialPostalCode() {
        return officialPostalCode.get();
    }

    public ReadOnlyStringProperty officialPostalCodeProperty() {
        return officialPostalCode;
    }

    public String getOfficialLocality() {
        return officialLocality.get();
    }

    public ReadOnlyStringProperty officialLocalityProperty() {
        return officialLocality;
    }

    public String getMailingRecipient() {
        return mailingRecipient.get();
    }

    public ReadOnlyStringProperty mailingRecipientProperty() {
        return mailingRecipient;
    }

    public String getMailingStreet() {
        return mailingStreet.get();
    }

    public ReadOnlyStringProperty mailingStreetProperty() {
        return mailingStreet;
    }

    public String getMailingAdditionalInfo() {
        return mailingAdditionalInfo.get();
    }

    public ReadOnlyStringProperty mailingAdditionalInfoProperty() {
        return mailingAdditionalInfo;
    }

    public String getMailingPostalCode() {
        return mailingPostalCode.get();
    }

    public ReadOnlyStringProperty mailingPostalCodeProperty() {
        return mailingPostalCode;
    }

    public String getMailingLocality() {
        return mailingLocality.get();
    }

    public ReadOnlyStringProperty mailingLocalityProperty() {
        return mailingLocality;
    }

    public String getPhone() {
        return phone.get();
    }

    public ReadOnlyStringProperty phoneProperty() {
        return phone;
    }

    public String getMobilePhone() {
        return mobilePhone.get();
    }

    public ReadOnlyStringProperty mobilePhoneProperty() {
        return mobilePhone;
    }

    public String getEmail() {
        return email.get();
    }

    public ReadOnlyStringProperty emailProperty() {
        return email;
    }

    /**
     * Returns the text fixed at build time with the separator chosen in map;
     * readableOfficialAddress picks the separator at call time instead.
     */
    public String getOfficialReadableAddress() {
        return officialReadableAddress.get();
    }

    public ReadOnlyStringProperty officialReadableAddressProperty() {
        return officialReadableAddress;
    }

    public String getMailingReadableAddress() {
        return mailingReadableAddress.get();
    }

    public ReadOnlyStringProperty mailingReadableAddressProperty() {
        return mailingReadableAddress;
    }

    /**
     * Recomputes the text on each call from the current street, postal code and locality, using
     * CRLF when splitInTwoLines is true and " - " otherwise. As in the stored readable addresses,
     * string concatenation writes a null part as the text "null".
     */
    public String readableOfficialAddress(boolean splitInTwoLines) {
        return this.getOfficialStreet() + (splitInTwoLines ? "\r\n" : " - ") + this.getOfficialPostalCode() + " " + this.getOfficialLocality();
    }

    /**
     * Same composition as readableOfficialAddress but from the mailing fields, e.g. "PO Box 9",
     * "1000", "City" with false yields "PO Box 9 - 1000 City".
     */
    public String readableMailingAddress(boolean splitInTwoLines) {
        return this.getMailingStreet() + (splitInTwoLines ? "\r\n" : " - ") + this.getMailingPostalCode() + " "  + this.getMailingLocality();
    }



    /**
     * Fluent builder in which each setter stores its argument and returns the same builder, so
     * calls can be chained in any order before build. Fields left unset stay null, id stays 0 and
     * both split flags stay false.
     */
    public static class FarmFxBuilder {

        long id;
        String uuid;
        String name;
        String siren;
        String legalForm;
        String officialRecipient;
        String officialStreet;
        String officialAdditionalInfo;
        String officialPostalCode;
        String officialLocality;
        String mailingRecipient;
        String mailingStreet;
        String mailingAdditionalInfo;
        String mailingPostalCode;
        String mailingLocality;
        String phone;
        String mobilePhone;
        String email;
        /**
         * False means build joins the readable address with " - " on one line.
         */
        boolean officialAddressOnTwoLines  = false;
        boolean mailingAddressOnTwoLines = false;

        /**
         * Private; new builders come from instance().
         */
        private FarmFxBuilder() {
        }

        public static FarmFxBuilder instance() {
            return new FarmFxBuilder();
        }

        /**
         * Passed together with uuid to the RootFx constructor in build; it defaults to 0 when
         * never set.
         */
        public FarmFxBuilder id(long id) {
            this.id = id;
            return this;
        }

        public FarmFxBuilder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public FarmFxBuilder name(String name) {
            this.name = name;
            return this;
        }

        public FarmFxBuilder siren(String siren) {
            this.siren = siren;
            return this;
        }

        public FarmFxBuilder legalForm(String legalForm) {
            this.legalForm = legalForm;
            return this;
        }

        public FarmFxBuilder officialRecipient(String officialRecipient) {
            this.officialRecipient = officialRecipient;
            return this;
        }

        public FarmFxBuilder officialStreet(String officialStreet) {
            this.officialStreet = officialStreet;
            return this;
        }

        public FarmFxBuilder officialAdditionalInfo(String officialAdditionalInfo) {
            this.officialAdditionalInfo = officialAdditionalInfo;
            return this;
        }

        public FarmFxBuilder officialPostalCode(String officialPostalCode) {
            this.officialPostalCode = officialPostalCode;
            return this;
        }

        public FarmFxBuilder officialLocality(String officialLocality) {
            this.officialLocality = officialLocality;
            return this;
        }

        public FarmFxBuilder mailingRecipient(String mailingRecipient) {
            this.mailingRecipient = mailingRecipient;
            return this;
        }

        public FarmFxBuilder mailingStreet(String mailingStreet) {
            this.mailingStreet = mailingStreet;
            return this;
        }

        public FarmFxBuilder mailingAdditionalInfo(String mailingAdditionalInfo) {
            this.mailingAdditionalInfo = mailingAdditionalInfo;
            return this;
        }

        public FarmFxBuilder mailingPostalCode(String mailingPostalCode) {
            this.mailingPostalCode = mailingPostalCode;
            return this;
        }

        public FarmFxBuilder mailingLocality(String mailingLocality) {
            this.mailingLocality = mailingLocality;
            return this;
        }

        public FarmFxBuilder phone(String phone) {
            this.phone = phone;
            return this;
        }

        public FarmFxBuilder mobilePhone(String mobilePhone) {
            this.mobilePhone = mobilePhone;
            return this;
        }

        public FarmFxBuilder email(String email) {
            this.email = email;
            return this;
        }

        /**
         * Only affects the derived officialReadableAddress, not the individual official fields.
         */
        public FarmFxBuilder splitOfficialAddressOnTwoLines(boolean splitOnTwoLines) {
            this.officialAddressOnTwoLines = splitOnTwoLines;
            return this;
        }

        /**
         * Only affects the derived mailingReadableAddress, not the individual mailing fields.
         */
        public FarmFxBuilder splitMailingAddressOnTwoLines(boolean splitOnTwoLines) {
            this.mailingAddressOnTwoLines = splitOnTwoLines;
            return this;
        }


        /**
         * Each call creates a new, independent FarmFx with fresh property objects, so the same
         * builder can produce several instances. Assigning the private fields directly works
         * because the builder is nested in FarmFx.
         */
        public FarmFx build() {
            FarmFx farmFx = new FarmFx(this.id, this.uuid);
            farmFx.name = new ReadOnlyStringWrapper(this.name);
            farmFx.siren = new ReadOnlyStringWrapper(this.siren);
            farmFx.legalForm = new ReadOnlyStringWrapper(this.legalForm);
            farmFx.officialRecipient = new ReadOnlyStringWrapper(this.officialRecipient);
            farmFx.officialStreet = new ReadOnlyStringWrapper(this.officialStreet);
            farmFx.officialAdditionalInfo = new ReadOnlyStringWrapper(this.officialAdditionalInfo);
            farmFx.officialPostalCode = new ReadOnlyStringWrapper(this.officialPostalCode);
            farmFx.officialLocality = new ReadOnlyStringWrapper(this.officialLocality);
            farmFx.mailingRecipient = new ReadOnlyStringWrapper(this.mailingRecipient);
            farmFx.mailingStreet = new ReadOnlyStringWrapper(this.mailingStreet);
            farmFx.mailingAdditionalInfo = new ReadOnlyStringWrapper(this.mailingAdditionalInfo);
            farmFx.mailingPostalCode = new ReadOnlyStringWrapper(this.mailingPostalCode);
            farmFx.mailingLocality = new ReadOnlyStringWrapper(this.mailingLocality);
            farmFx.phone = new ReadOnlyStringWrapper(this.phone);
            farmFx.mobilePhone = new ReadOnlyStringWrapper(this.mobilePhone);
            farmFx.email = new ReadOnlyStringWrapper(this.email);
            // With the flag false, "Main St 5" + " - " + "4000" + " " + "Town" yields "Main St 5 -
            // 4000 Town"; the mailing line below follows the same pattern.
            farmFx.officialReadableAddress = new ReadOnlyStringWrapper(this.officialStreet + (this.officialAddressOnTwoLines ? "\r\n" : " - ") + this.officialPostalCode + " "  + this.officialLocality);
            farmFx.mailingReadableAddress = new ReadOnlyStringWrapper(this.mailingStreet + (this.mailingAddressOnTwoLines ? "\r\n" : " - ") + this.mailingPostalCode + " "  + this.mailingLocality);
            return farmFx;
        }


    }


}
