package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_kja.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroducaoMsgActivityTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
                .edit().putString("livro", "43N").putBoolean("compra_noads", true).commit();
    }

    private IntroducaoMsgActivity open(String tipo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroducaoMsgActivity.class);
        if (tipo != null) intent.putExtra("tipo", tipo);
        return Robolectric.buildActivity(IntroducaoMsgActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheIntroductionOfTheStoredBookFromTheDatabase() {
        IntroducaoMsgActivity activity = open(null);
        String text = ((TextView) activity.findViewById(R.id.texto_interno)).getText().toString();
        assertTrue(text, text.startsWith("João conta a vida de Jesus"));
    }

    @Test
    public void prefaceIgnoresTheBookAndHasItsOwnTitle() {
        IntroducaoMsgActivity activity = open("prefacio");
        String text = ((TextView) activity.findViewById(R.id.texto_interno)).getText().toString();
        assertTrue(text, text.startsWith("Edição de amostra para testes."));
        assertEquals("A MENSAGEM", activity.getTitle().toString());
    }
}
