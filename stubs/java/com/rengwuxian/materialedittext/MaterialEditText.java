// Stand-in for MaterialEditText (com.rengwuxian.materialedittext): the published 2.1.4 extends the
// pre-AndroidX support library's AppCompatEditText, which no registry here serves. A plain EditText.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaterialEditText extends EditText {

    /**
     * Its met_ attributes are ignored, and unlike the library there is no Context-only
     * constructor.
     */
    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
