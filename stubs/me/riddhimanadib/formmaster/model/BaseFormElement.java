// Small working replacement for FormMaster's BaseFormElement (the library is not served here): one form row
// with a tag, title, hint and value.
package me.riddhimanadib.formmaster.model;

public class BaseFormElement {
    private int tag = -1;
    private String title;
    private String hint;
    private String value;

    public int getTag() {
        return tag;
    }

    public BaseFormElement setTag(int tag) {
        this.tag = tag;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public BaseFormElement setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getHint() {
        return hint;
    }

    public BaseFormElement setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public String getValue() {
        return value == null ? "" : value;
    }

    public BaseFormElement setValue(String value) {
        this.value = value;
        return this;
    }
}
