// STAND-IN (part of KrewStub): the backend's routes for the chat screen and its extras (issues 8, 9): Giphy, chat menu.
package com.quanoro.stub

object ChatExtrasRoutes : StubRoutes {
    override fun register(stub: KrewStub) {
    }

    override fun reset() {
    }
}
