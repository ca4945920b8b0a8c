// STAND-IN (part of KrewStub): the backend's routes for profile, profile spaces, music, highlights, privacy, settings (issue 12).
package com.quanoro.stub

object ProfileRoutes : StubRoutes {
    override fun register(stub: KrewStub) {
    }

    override fun reset() {
    }
}
