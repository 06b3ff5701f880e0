/*
 * Plain mutable record of a SIM card and its client's contact details. Every field is a String
 * that starts as null and is stored by its setter exactly as given, with no validation or
 * conversion.
 */
package galsalia.ru.lm.Object;

public class SimCard {
    /**
     * Kept as text, so leading zeros or a '+' in a number survive; nothing here checks length or
     * digits.
     */
    private String number;
    private String imei;
    private String provider;
    private String organ;
    private String addres;
    private String comment;
    private String tel;
    private String contactPerson;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getOrgan() {
        return organ;
    }

    public void setOrgan(String organ) {
        this.organ = organ;
    }

    public String getAddres() {
        return addres;
    }

    public void setAddres(String addres) {
        this.addres = addres;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }
}
