// STAND-IN (part of KrewStub): the backend's routes for stories and circles (issues 10, 11).
package com.quanoro.stub

object StoryCircleRoutes : StubRoutes {
    override fun register(stub: KrewStub) {
    }

    override fun reset() {
    }
}
