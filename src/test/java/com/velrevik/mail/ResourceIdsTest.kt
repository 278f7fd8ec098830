/*
 * Checks under Robolectric that each R id the app code uses resolves to a resource of the same
 * name. Reflection over three R classes yields every public static int constant with its class,
 * type and name. A regex scan of the Kotlin sources under src/main/java finds each R.type.name
 * reference and pairs it with the constants that declare it. Each declared id is then looked up in
 * the loaded Resources and its entry name compared with the field name. A second test spot-checks
 * a few ids, one string value and the package name.
 */
package com.velrevik.mail

import android.content.Context
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Modifier

/**
 * Proves the resource machinery: aapt's resources.ap_ is what Robolectric loads, and the ids pinned by
 * res/values/public*.xml are those of the checked-in R.java files.
 */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * One R constant: the R class's full name, the nested type class's simple name (such as string
     * or xml), the field name and its id.
     */
    private class Field(val rClass: String, val type: String, val name: String, val id: Int)

    /**
     * Class.forName throws if an R class is absent from the test classpath, which fails the test.
     * Only primitive int fields are kept, so int[] constants are skipped, and getInt(null) works
     * because the filter keeps only static fields.
     */
    private fun fields(rClass: String): List<Field> =
        Class.forName(rClass).declaredClasses.flatMap { typeClass ->
            typeClass.declaredFields
                .filter { Modifier.isStatic(it.modifiers) && Modifier.isPublic(it.modifiers) && it.type == Int::class.javaPrimitiveType }
                .map { Field(rClass, typeClass.simpleName, it.name, it.getInt(null)) }
        }

    /**
     * Returns null for an id the loaded Resources lack, so a stale id is reported as a mismatch
     * instead of aborting the loop.
     */
    private fun entryName(id: Int): String? =
        try {
            context.resources.getResourceEntryName(id)
        } catch (e: Resources.NotFoundException) {
            null
        }

    /** Every `R.<type>.<name>` that the code names, with the R classes that declare it. */
    private fun usedFields(all: List<Field>): Map<String, List<Field>> =
        File("src/main/java").walk().filter { it.extension == "kt" }
            .flatMap { Regex("""(?<![\w.])R\.(\w+)\.(\w+)""").findAll(it.readText()).map { m -> m.value.removePrefix("R.") } }
            .toSet()
            .associateWith { used -> all.filter { "${it.type}.${it.name}" == used } }

    @Test
    fun everyUsedIdNamesItsOwnResource() {
        // A name can be declared by more than one of these classes, and each declaring field is
        // checked on its own.
        val all = listOf("com.velrevik.mail.R", "com.velrevik.core.update.R", "com.velrevik.core.accountpanel.R")
            .flatMap(::fields)
        val used = usedFields(all)
        // Over 50 references must be found, so a working directory where the source walk finds
        // nothing fails rather than passing on an empty map.
        assertTrue("no R fields used", used.size > 50)
        // Entry names keep dots while field names use underscores, so the entry is converted
        // before comparing: a style entry Theme.VelrevikMail matches field Theme_VelrevikMail. A
        // mismatch prints the id as eight hex digits, such as 0x7f0a0001.
        val wrong = used.flatMap { (name, declared) ->
            if (declared.isEmpty()) listOf("R.$name is declared by no R class")
            else declared.filter { entryName(it.id)?.replace('.', '_') != it.name }
                .map { "${it.rClass}.$name = 0x%08x is %s".format(it.id, entryName(it.id)) }
        }
        assertTrue("used ids without their own resource:\n" + wrong.joinToString("\n"), wrong.isEmpty())
    }

    @Test
    fun coreResourcesResolve() {
        // Entry names come back unconverted, with the dot of the style.
        assertEquals("app_name", entryName(R.string.app_name))
        assertEquals("ic_launcher", entryName(R.mipmap.ic_launcher))
        assertEquals("syncadapter", entryName(R.xml.syncadapter))
        assertEquals("Theme.VelrevikMail", entryName(R.style.Theme_VelrevikMail))
        assertEquals("velrevik_update_paths", entryName(com.velrevik.core.update.R.xml.velrevik_update_paths))
        // The string value and package name show the app's own resource table is the one loaded.
        assertEquals("Velrevik Mail", context.getString(R.string.app_name))
        assertEquals("com.velrevik.mail", context.packageName)
    }
}
