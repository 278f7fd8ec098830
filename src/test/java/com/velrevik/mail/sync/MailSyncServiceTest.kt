package com.velrevik.mail.sync

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class MailSyncServiceTest {

    private fun bind() = Robolectric.buildService(MailSyncService::class.java).create().get()
        .onBind(Intent("android.content.SyncAdapter"))

    /** The system gets the sync adapter's binder, and every service instance hands out the one shared adapter. */
    @Test
    fun bindingGivesTheSharedAdaptersBinder() {
        val binder = bind()
        assertEquals("android.content.ISyncAdapter", binder.interfaceDescriptor)
        assertSame(binder, bind())
    }
}
