/*
 * Loads a bundled JSON asset listing third-party components and their license texts, and shows
 * them as a Compose screen. LicensesScreen calls loadLicenses, which opens the asset, decodes it
 * and passes the text to parseLicenses. A null result stands for any failure and replaces the list
 * with an error message. Each row's license text is looked up in the parsed texts map by the
 * component's licenseId. One saveable state value, the id of the expanded row, decides which row
 * shows its text.
 */
package com.fenvinex.brand

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Third-party component licenses.
 *
 * Reads assets/licenses/third_party.json and shows one row per component,
 * expandable inline to reveal its full license text. The list is laid out
 * LTR so the license texts don't mirror.
 */

/** Parses the third_party.json payload. Pure (no Android dependencies), so it is unit-testable. */
fun parseLicenses(json: String): LicenseData {
    /** String content of a key, "" when absent or not a primitive. */
    fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.content ?: ""

    // Malformed JSON, a root that is not an object, or a missing "components" or "texts" key all
    // throw here. Nothing in this function catches them, so loadLicenses turns them into null.
    val root = Json.parseToJsonElement(json).jsonObject
    // Every array element must be an object or jsonObject throws. The list keeps the file's order,
    // and the screen shows rows in that order.
    val components = root.getValue("components").jsonArray.map { element ->
        val o = element.jsonObject
        // A key that is absent or not a primitive becomes "" through str. For example, a component
        // without "version" gets version "", and its row then shows the name alone.
        LicenseEntry(
            name = o.str("name"),
            id = o.str("id"),
            version = o.str("version"),
            license = o.str("license"),
            licenseId = o.str("licenseId"),
            url = o.str("url"),
        )
    }
    // Each value in "texts" must be a primitive, or jsonPrimitive throws. The map keys are what
    // the components' licenseId fields point at.
    val texts = root.getValue("texts").jsonObject.mapValues { it.value.jsonPrimitive.content }
    return LicenseData(components, texts)
}

/** Reads assets/licenses/third_party.json and parses it, or null if it is missing/unreadable. */
fun loadLicenses(context: Context): LicenseData? = try {
    // The whole file is read into memory and decoded as UTF-8. use closes the stream even when
    // parsing throws.
    context.assets.open("licenses/third_party.json").use { stream ->
        parseLicenses(stream.readBytes().toString(Charsets.UTF_8))
    }
} catch (e: Exception) {
    // A missing asset, a read error and a parse error all end up as the same null, so callers
    // cannot tell them apart.
    null
}

/**
 * Shows the license list, capped at maxWidth and centred. onClose is only wired to the header
 * button; this composable holds no navigation of its own.
 */
@Composable
fun LicensesScreen(
    onClose: () -> Unit,
    padding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
    maxWidth: Dp = 900.dp,
) {
    val context = LocalContext.current
    // remember has no keys, so the asset is read and parsed synchronously once, during the first
    // composition. After that the same result is reused on every recomposition.
    val data = remember { loadLicenses(context) }
    val version = remember {
        // If the package lookup throws, or versionName is null, the result is "". An empty version
        // hides the version line below.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull().orEmpty()
    }
    // Expands the clicked row in place (not inside a modal).
    var open by rememberSaveable { mutableStateOf<String?>(null) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The outer column fills the screen and centres the inner column horizontally. On a wide
        // display the content therefore stays a centred band no wider than maxWidth.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weight(1f) gives this column all the height left in the outer column. That bounded
            // height is what lets the LazyColumn inside it scroll.
            Column(
                modifier = Modifier
                    .widthIn(max = maxWidth)
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Header: title with a Close button at the end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight pushes the Close button to the end of the row, whatever the
                    // title's length.
                    Text(
                        stringResource(R.string.licenses_title),
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.weight(1f),
                    )
                    Button(onClick = onClose) { Text(stringResource(R.string.licenses_close)) }
                }
                // BiDi-isolate the numeric version so it reads correctly inside
                // RTL strings.
                if (version.isNotEmpty()) {
                    Text(
                        stringResource(R.string.licenses_version, "\u2066$version\u2069"),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.licenses_intro),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))

                // A null from loadLicenses shows only the error text; the count and the list are
                // skipped.
                if (data == null) {
                    Text(
                        stringResource(R.string.licenses_failed),
                        color = MaterialTheme.colorScheme.error,
                    )
                } else {
                    // The component count is passed as the format argument of the string resource.
                    Text(
                        stringResource(R.string.licenses_count, data.components.size),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Force LTR so the license texts don't mirror inside an
                    // RTL screen.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(vertical = 8.dp),
                        ) {
                            // The id is the list key, so ids should be unique; LazyColumn rejects
                            // duplicate keys. Entries with a missing id all share "", and would
                            // also expand together, because isOpen compares ids.
                            items(data.components, key = { it.id }) { c ->
                                val isOpen = open == c.id
                                // Clicking the open row sets open to null and collapses it.
                                // Clicking any other row stores that row's id instead.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { open = if (isOpen) null else c.id }
                                        .padding(vertical = 10.dp),
                                ) {
                                    // Name and version are joined by two spaces: name "lib" with
                                    // version "1.2" gives "lib  1.2".
                                    Text(
                                        if (c.version.isEmpty()) c.name else "${c.name}  ${c.version}",
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    Text(
                                        c.license,
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                    // Show qualified ids, except for font rows ("font:...").
                                    if (':' in c.id && !c.id.startsWith("font:")) {
                                        // For example, an id "group:lib" is shown, while "font:x"
                                        // and a colon-free "lib" are not.
                                        Text(
                                            c.id,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                    // The label follows isOpen, giving the hide string when the
                                    // row is expanded and the show string otherwise.
                                    Text(
                                        stringResource(
                                            if (isOpen) R.string.licenses_hide else R.string.licenses_show,
                                        ),
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    if (isOpen) {
                                        Spacer(Modifier.height(8.dp))
                                        Surface(
                                            shape = RoundedCornerShape(8.dp),
                                            color = MaterialTheme.colorScheme.surfaceVariant,
                                        ) {
                                            // A licenseId with no entry in texts gives an empty
                                            // box rather than an error. A small monospace font
                                            // keeps the license text's own line layout.
                                            Text(
                                                data.texts[c.licenseId].orEmpty(),
                                                modifier = Modifier.padding(12.dp),
                                                fontSize = 11.sp,
                                                fontFamily = FontFamily.Monospace,
                                                textAlign = TextAlign.Start,
                                                lineHeight = 15.sp,
                                            )
                                        }
                                    }
                                }
                                // A divider follows every row, the last one included.
                                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            }
                        }
                    }
                }
            }
        }
    }
}
