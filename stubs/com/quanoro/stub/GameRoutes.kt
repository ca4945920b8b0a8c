// STAND-IN (part of KrewStub): the backend's routes for Play Together games and ghost chats (issue 16).
package com.quanoro.stub

object GameRoutes : StubRoutes {
    override fun register(stub: KrewStub) {
    }

    override fun reset() {
    }
}
