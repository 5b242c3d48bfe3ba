/*
 * Edits the engine choice and its connection settings. onCreate fills every field from
 * SettingsStore, shows only the section for the selected engine, and on Save writes all fields
 * back before closing. engineMode is stored as "fluent-server" or "cloud", and any other stored
 * value opens with the cloud option selected. Back closes without saving.
 */
package com.evdatra.fluent.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evdatra.fluent.R
import com.evdatra.fluent.data.SettingsStore

class SettingsActivity : AppCompatActivity() {
    private lateinit var settings: SettingsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        settings = SettingsStore(this)

        val rgEngine = findViewById<RadioGroup>(R.id.rg_engine)
        val layoutFluentServer = findViewById<LinearLayout>(R.id.layout_fluent_server)
        val layoutCloudApi = findViewById<LinearLayout>(R.id.layout_cloud_api)

        val etServerUrl = findViewById<EditText>(R.id.et_server_url)
        val etCloudBaseUrl = findViewById<EditText>(R.id.et_cloud_base_url)
        val etCloudApiKey = findViewById<EditText>(R.id.et_cloud_api_key)
        val etCloudAsrModel = findViewById<EditText>(R.id.et_cloud_asr_model)
        val etCloudLlmModel = findViewById<EditText>(R.id.et_cloud_llm_model)

        val btnSave = findViewById<Button>(R.id.btn_save)
        val btnBack = findViewById<ImageButton>(R.id.btn_back)

        // Fill in saved values
        etServerUrl.setText(settings.fluentServerUrl)
        etCloudBaseUrl.setText(settings.cloudBaseUrl)
        etCloudApiKey.setText(settings.cloudApiKey)
        etCloudAsrModel.setText(settings.cloudAsrModel)
        etCloudLlmModel.setText(settings.cloudLlmModel)

        // Determine selected radio
        if (settings.engineMode == "fluent-server") {
            rgEngine.check(R.id.rb_fluent_server)
        } else {
            rgEngine.check(R.id.rb_cloud)
        }

        // Toggle layout visibilities
        fun updateVisibility() {
            val isFluent = rgEngine.checkedRadioButtonId == R.id.rb_fluent_server
            layoutFluentServer.visibility = if (isFluent) View.VISIBLE else View.GONE
            layoutCloudApi.visibility = if (isFluent) View.GONE else View.VISIBLE
        }

        updateVisibility()

        rgEngine.setOnCheckedChangeListener { _, _ ->
            updateVisibility()
        }

        // Both sections are saved no matter which is visible, so values in the hidden section are
        // kept too. Inputs are trimmed, and a cleared field is stored as an empty string.
        btnSave.setOnClickListener {
            settings.engineMode = if (rgEngine.checkedRadioButtonId == R.id.rb_fluent_server) {
                "fluent-server"
            } else {
                "cloud"
            }
            settings.fluentServerUrl = etServerUrl.text.toString().trim()
            settings.cloudBaseUrl = etCloudBaseUrl.text.toString().trim()
            settings.cloudApiKey = etCloudApiKey.text.toString().trim()
            settings.cloudAsrModel = etCloudAsrModel.text.toString().trim()
            settings.cloudLlmModel = etCloudLlmModel.text.toString().trim()

            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show()
            finish()
        }

        // Closes without writing, so any edits are discarded.
        btnBack.setOnClickListener {
            finish()
        }
    }
}
