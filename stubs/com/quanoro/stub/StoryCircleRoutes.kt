// STAND-IN (part of KrewStub): the backend's routes for stories and circles, kept in memory. Stories are
// ChatRoutes' (created there, seen by chat partners for 24 hours); here they are viewed, listed with their viewers and deleted.
// Circles (made by the tests with createCircle) hold posts with nested comments; posts can be forwarded to a circle or a chat.
package com.quanoro.stub

import org.json.JSONArray
import org.json.JSONObject

object StoryCircleRoutes : StubRoutes {
    class Circle(val id: String, var name: String, val ownerId: String, val memberIds: MutableList<String>) {
        var description = ""
        val adminIds = mutableListOf<String>()
        val pinnedBy = mutableSetOf<String>()
    }
    class Post(val json: JSONObject, val circleId: String, val userId: String)
    class Comment(val json: JSONObject, val parentId: String?) { val likedBy = mutableSetOf<String>() }

    val circles = linkedMapOf<String, Circle>()
    val posts = mutableListOf<Post>()
    val comments = mutableListOf<Comment>()
    private val viewers = mutableMapOf<String, MutableList<String>>()
    private var seq = 0

    fun createCircle(name: String, ownerId: String, vararg memberIds: String): Circle = synchronized(this) {
        Circle("k${++seq}", name, ownerId, (listOf(ownerId) + memberIds).distinct().toMutableList()).also { circles[it.id] = it }
    }

    fun circlesFor(viewer: String): JSONArray = synchronized(this) { JSONArray(circles.values.filter { viewer in it.memberIds }.map { circleJson(it, viewer) }) }

    fun storiesFor(viewer: String): JSONArray = synchronized(ChatRoutes) {
        JSONArray(ChatRoutes.visibleStories(viewer).map { story ->
            val seenBy = synchronized(this) { viewers[story.getString("id")].orEmpty() }
            JSONObject(story.toString()).put("seen", viewer in seenBy).put("canViewers", story.getString("userId") == viewer)
                .put("views", if (story.getString("userId") == viewer) seenBy.size else 0)
        })
    }

    /** Marks the payload's users (and chat partners) that have unexpired stories for [viewer], and whether all are seen. */
    fun withStoryRings(viewer: String, social: JSONObject): JSONObject {
        val byUser = (0 until social.getJSONArray("stories").length()).map { social.getJSONArray("stories").getJSONObject(it) }.groupBy { it.getString("userId") }
        val users = social.getJSONArray("users").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } +
            social.getJSONArray("chats").let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("user") } }
        users.forEach { user ->
            val stories = byUser[user.getString("id")].orEmpty()
            user.put("hasStory", stories.isNotEmpty()).put("storySeen", stories.isNotEmpty() && stories.all { it.getBoolean("seen") })
        }
        return social
    }

    private fun story(call: StubCall): JSONObject = synchronized(ChatRoutes) {
        ChatRoutes.visibleStories(call.me().id).firstOrNull { it.getString("id") == call.params["storyId"] } ?: throw StubError(404, "Story is no longer available")
    }

    private fun circleJson(c: Circle, viewer: String) = JSONObject().put("id", c.id).put("name", c.name).put("description", c.description)
        .put("emoji", "").put("pinned", viewer in c.pinnedBy).put("memberCount", c.memberIds.size).put("unseenPostCount", 0)
        .put("ownerId", c.ownerId).put("memberIds", JSONArray(c.memberIds)).put("adminIds", JSONArray(c.adminIds))
        .put("canEdit", viewer == c.ownerId || viewer in c.adminIds).put("canManageMembers", viewer == c.ownerId || viewer in c.adminIds)

    private fun postJson(p: Post, viewer: String) = JSONObject(p.json.toString())
        .put("canDelete", p.userId == viewer || circles[p.circleId]?.ownerId == viewer)
        .put("commentCount", comments.count { it.json.getString("postId") == p.json.getString("id") })

    private fun commentsJson(postId: String, viewer: String, parentId: String? = null): JSONArray = JSONArray(
        comments.filter { it.json.getString("postId") == postId && it.parentId == parentId }.map { c ->
            JSONObject(c.json.toString()).put("likeCount", c.likedBy.size).put("likedByMe", viewer in c.likedBy)
                .put("replies", commentsJson(postId, viewer, c.json.getString("id")))
        },
    )

    private fun circle(id: String?, call: StubCall): Circle =
        circles[id]?.takeIf { call.me().id in it.memberIds } ?: throw StubError(404, "Circle not found")

    private fun post(call: StubCall): Post {
        val post = posts.firstOrNull { it.json.getString("id") == call.params["postId"] } ?: throw StubError(404, "Post not found")
        circle(post.circleId, call)
        return post
    }

    private fun addPost(me: StubAccount, circle: Circle, caption: String, mediaUrl: String?, mime: String?): Post {
        if (caption.isBlank() && mediaUrl == null) throw StubError(400, "A post needs text or media")
        val json = JSONObject().put("id", "post${++seq}").put("userId", me.id).put("userName", me.name).put("userAvatar", "")
            .put("circleId", circle.id).put("caption", caption).put("mediaUrl", mediaUrl ?: JSONObject.NULL)
            .put("mediaType", mime?.substringBefore('/')?.takeIf { mediaUrl != null } ?: JSONObject.NULL).put("likeCount", 0).put("time", "now")
        return Post(json, circle.id, me.id).also { posts.add(0, it) }
    }

    override fun register(stub: KrewStub) {
        stub.route("POST", "/api/stories/{storyId}/view") { call ->
            val story = story(call)
            synchronized(this) { viewers.getOrPut(story.getString("id")) { mutableListOf() }.apply { if (call.me().id !in this) add(call.me().id) } }
            JSONObject()
        }
        stub.route("GET", "/api/stories/{storyId}") { call ->
            val story = story(call)
            val owner = story.getString("userId") == call.me().id
            val seenBy = synchronized(this) { viewers[story.getString("id")].orEmpty().toList() }
            JSONObject().put("story", JSONObject(story.toString()).put("canViewers", owner).put("views", if (owner) seenBy.size else 0)
                .put("viewers", JSONArray(if (owner) seenBy.mapNotNull { KrewStub.accounts[it]?.let(AccountRoutes::userJson) } else emptyList())))
        }
        stub.route("POST", "/api/stories/{storyId}/delete") { call ->
            val story = story(call)
            if (story.getString("userId") != call.me().id) throw StubError(403, "Only the owner can delete a story")
            val audience = synchronized(ChatRoutes) {
                ChatRoutes.stories.remove(story)
                ChatRoutes.chats.values.filter { call.me().id in it.memberIds }.flatMap { it.memberIds }.toSet()
            }
            KrewStub.push(audience, JSONObject().put("type", "story.deleted").put("storyId", story.getString("id")))
            JSONObject()
        }
        stub.route("GET", "/api/circles/{circleId}") { call ->
            synchronized(this) {
                val circle = circle(call.params["circleId"], call)
                JSONObject().put("circle", circleJson(circle, call.me().id))
                    .put("posts", JSONArray(posts.filter { it.circleId == circle.id }.map { postJson(it, call.me().id) }))
            }
        }
        stub.route("POST", "/api/circles/{circleId}") { call ->
            val multipart = call.request.getHeader("Content-Type").orEmpty().startsWith("multipart/")
            val fields = if (multipart) MediaRoutes.multipart(call).first else call.json.keys().asSequence().associateWith { call.json.optString(it) }
            synchronized(this) {
                val circle = circle(call.params["circleId"], call)
                if (call.me().id != circle.ownerId && call.me().id !in circle.adminIds) throw StubError(403, "Only admins can edit this circle")
                fields["name"]?.trim()?.let { if (it.isBlank()) throw StubError(400, "Name is required") else circle.name = it }
                fields["description"]?.let { circle.description = it }
                fields["memberIds"]?.let { ids -> circle.memberIds.retainAll { it == circle.ownerId }; JSONArray(ids).let { a -> (0 until a.length()).forEach { i -> circle.memberIds += a.getString(i) } } }
                fields["adminIds"]?.let { ids -> circle.adminIds.clear(); JSONArray(ids).let { a -> (0 until a.length()).forEach { i -> circle.adminIds += a.getString(i) } } }
                KrewStub.push(circle.memberIds, JSONObject().put("type", "circle.updated").put("circleId", circle.id))
                JSONObject().put("circle", circleJson(circle, call.me().id))
            }
        }
        stub.route("POST", "/api/circles/{circleId}/pin") { call ->
            synchronized(this) {
                val circle = circle(call.params["circleId"], call)
                if (!circle.pinnedBy.remove(call.me().id)) circle.pinnedBy += call.me().id
                JSONObject().put("circle", circleJson(circle, call.me().id))
            }
        }
        stub.route("POST", "/api/circles/{circleId}/leave") { call ->
            synchronized(this) { circle(call.params["circleId"], call).memberIds.remove(call.me().id) }
            JSONObject()
        }
        stub.route("POST", "/api/posts") { call ->
            val multipart = call.request.getHeader("Content-Type").orEmpty().startsWith("multipart/")
            val (fields, files) = if (multipart) MediaRoutes.multipart(call) else call.json.keys().asSequence().associateWith { call.json.optString(it) } to emptyMap()
            val mediaUrl = files["media"] ?: fields["mediaPath"]?.let { MediaRoutes.url(it) ?: throw StubError(400, "Media was not uploaded") }
            synchronized(this) {
                val post = addPost(call.me(), circle(fields["circleId"], call), fields["caption"].orEmpty(), mediaUrl, fields["mime"])
                JSONObject().put("post", postJson(post, call.me().id))
            }
        }
        stub.route("POST", "/api/posts/{postId}/delete") { call ->
            synchronized(this) {
                val post = post(call)
                if (post.userId != call.me().id && circles[post.circleId]?.ownerId != call.me().id) throw StubError(403, "You cannot delete this post")
                posts.remove(post)
            }
            JSONObject()
        }
        stub.route("POST", "/api/posts/{postId}/forward") { call ->
            val post = synchronized(this) { post(call) }
            val chatId = call.json.optString("chatId")
            if (chatId.isBlank()) synchronized(this) {
                val copy = addPost(call.me(), circle(call.json.optString("circleId"), call), post.json.optString("caption"), post.json.optString("mediaUrl").ifBlank { null }, post.json.optString("mediaType"))
                JSONObject().put("post", postJson(copy, call.me().id))
            } else synchronized(ChatRoutes) {
                val chat = ChatRoutes.chats[chatId]?.takeIf { call.me().id in it.memberIds } ?: throw StubError(404, "Chat not found")
                val fields = JSONObject().put("type", "post").put("text", post.json.optString("caption")).put("postId", post.json.getString("id"))
                    .put("mediaUrl", post.json.opt("mediaUrl")).put("forwarded", true)
                JSONObject().put("message", ChatRoutes.addMessage(chat, call.me(), fields))
            }
        }
        stub.route("GET", "/api/posts/{postId}/comments") { call ->
            synchronized(this) { JSONObject().put("comments", commentsJson(post(call).json.getString("id"), call.me().id)) }
        }
        stub.route("POST", "/api/posts/{postId}/comments") { call ->
            synchronized(this) {
                val postId = post(call).json.getString("id")
                val body = call.json.optString("body").trim().ifBlank { throw StubError(400, "Comment is empty") }
                val parentId = call.json.optString("parentId").ifBlank { null }
                if (parentId != null && comments.none { it.json.getString("id") == parentId }) throw StubError(404, "Comment not found")
                val me = call.me()
                comments += Comment(JSONObject().put("id", "cm${++seq}").put("postId", postId).put("parentId", parentId ?: JSONObject.NULL)
                    .put("userId", me.id).put("userName", me.name).put("userAvatar", "").put("body", body).put("time", "now"), parentId)
                JSONObject().put("comments", commentsJson(postId, me.id))
            }
        }
        stub.route("POST", "/api/posts/{postId}/comments/{commentId}/like") { call ->
            synchronized(this) {
                post(call)
                val comment = comments.firstOrNull { it.json.getString("id") == call.params["commentId"] } ?: throw StubError(404, "Comment not found")
                if (!comment.likedBy.remove(call.me().id)) comment.likedBy += call.me().id
            }
            JSONObject()
        }
    }

    override fun reset() = synchronized(this) { circles.clear(); posts.clear(); comments.clear(); viewers.clear(); seq = 0 }
}
