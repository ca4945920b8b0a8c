// STAND-IN (part of KrewStub): the backend's routes for calls: the call.* frames relayed between a chat's members and the calls recorded (issue 14).
package com.quanoro.stub

object CallRoutes : StubRoutes {
    override fun register(stub: KrewStub) {
    }

    override fun reset() {
    }
}
