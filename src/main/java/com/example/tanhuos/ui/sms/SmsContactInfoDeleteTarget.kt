package com.example.tanhuos.ui.sms

import com.google.gson.JsonObject

/**
 * What SmsContactInfoDeleteAction needs: the screen to finish and the contact (numeric "id").
 */
class SmsContactInfoDeleteTarget(val activity: SmsContactInfoActivity, val info: JsonObject)
