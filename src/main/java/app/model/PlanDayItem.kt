/*
 * Plain class of nullable fields where only dia_plano can be reassigned; equality is by identity.
 */
package app.model

import android.content.res.TypedArray

class PlanDayItem(val checkBoxTitle: String?, val dayTitle: String?, val checkBoxId: String?, val cod_plano: String?, val plano_data: TypedArray?, var dia_plano: Int?)
