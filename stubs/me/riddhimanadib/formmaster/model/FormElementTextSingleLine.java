// Small working replacement for FormMaster's FormElementTextSingleLine: a one-line text row.
package me.riddhimanadib.formmaster.model;

public class FormElementTextSingleLine extends BaseFormElement {
    public static FormElementTextSingleLine createInstance() {
        return new FormElementTextSingleLine();
    }

    @Override
    public FormElementTextSingleLine setTag(int tag) {
        return (FormElementTextSingleLine) super.setTag(tag);
    }

    @Override
    public FormElementTextSingleLine setTitle(String title) {
        return (FormElementTextSingleLine) super.setTitle(title);
    }

    @Override
    public FormElementTextSingleLine setHint(String hint) {
        return (FormElementTextSingleLine) super.setHint(hint);
    }

    @Override
    public FormElementTextSingleLine setValue(String value) {
        return (FormElementTextSingleLine) super.setValue(value);
    }
}
