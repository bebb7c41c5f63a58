// Small working replacement for FormMaster's FormBuilder (the library is not served here): shows the form
// elements as rows (title and text field) in the given RecyclerView; an edit stores the new value in its
// element and tells the listener.
package me.riddhimanadib.formmaster;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.riddhimanadib.formmaster.listener.OnFormElementValueChangedListener;
import me.riddhimanadib.formmaster.model.BaseFormElement;
import me.riddhimanadib.formmaster.model.FormElementTextEmail;

/**
 * Every element shows as a title over a one-line text field, with an e-mail keyboard only for
 * FormElementTextEmail. The library's pickers, switches and other row types are not built here.
 */
public class FormBuilder {
    private final List<BaseFormElement> elements = new ArrayList<>();
    private final OnFormElementValueChangedListener listener;
    private final RecyclerView.Adapter<RowHolder> adapter = new RecyclerView.Adapter<RowHolder>() {
        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            holder.bind(elements.get(position));
        }

        @Override
        public int getItemCount() {
            return elements.size();
        }
    };

    public FormBuilder(Context context, RecyclerView recyclerView, OnFormElementValueChangedListener listener) {
        this.listener = listener;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    public void addFormElements(List<BaseFormElement> formElements) {
        elements.addAll(formElements);
        adapter.notifyDataSetChanged();
    }

    /** The element with this tag, or null when the form has none. */
    public BaseFormElement getFormElement(int tag) {
        for (BaseFormElement e : elements) {
            if (e.getTag() == tag) return e;
        }
        return null;
    }

    public void refreshView() {
        adapter.notifyDataSetChanged();
    }

    private class RowHolder extends RecyclerView.ViewHolder implements TextWatcher {
        final TextView title;
        final EditText value;
        BaseFormElement element;
        boolean binding;

        RowHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            title = new TextView(context);
            value = new EditText(context);
            value.setSingleLine(true);
            row.addView(title);
            row.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            value.addTextChangedListener(this);
        }

        void bind(BaseFormElement e) {
            binding = true;
            element = e;
            title.setText(e.getTitle());
            value.setHint(e.getHint());
            value.setInputType(e instanceof FormElementTextEmail
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_TEXT);
            value.setText(e.getValue());
            binding = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (binding || element == null) return;
            String text = s.toString();
            if (text.equals(element.getValue())) return;
            element.setValue(text);
            if (listener != null) listener.onValueChanged(element);
        }
    }
}
