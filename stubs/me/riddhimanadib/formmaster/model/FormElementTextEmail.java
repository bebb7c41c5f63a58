// Small working replacement for FormMaster's FormElementTextEmail: a text row for an e-mail address.
package me.riddhimanadib.formmaster.model;

public class FormElementTextEmail extends BaseFormElement {
    public static FormElementTextEmail createInstance() {
        return new FormElementTextEmail();
    }

    @Override
    public FormElementTextEmail setTag(int tag) {
        return (FormElementTextEmail) super.setTag(tag);
    }

    @Override
    public FormElementTextEmail setTitle(String title) {
        return (FormElementTextEmail) super.setTitle(title);
    }

    @Override
    public FormElementTextEmail setValue(String value) {
        return (FormElementTextEmail) super.setValue(value);
    }
}
