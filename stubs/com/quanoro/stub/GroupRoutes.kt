// STAND-IN (part of KrewStub): the backend's routes for close friends, contacts and groups (issue 13).
package com.quanoro.stub

object GroupRoutes : StubRoutes {
    override fun register(stub: KrewStub) {
    }

    override fun reset() {
    }
}
