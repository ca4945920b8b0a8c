// STAND-IN (part of KrewStub): the backend's routes for the Chats tab (issue 7): start, delete, pin and move chats, the main passcode.
package com.quanoro.stub

object ChatListRoutes : StubRoutes {
    override fun register(stub: KrewStub) {
    }

    override fun reset() {
    }
}
