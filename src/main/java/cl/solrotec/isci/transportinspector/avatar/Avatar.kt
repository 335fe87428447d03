package cl.solrotec.isci.transportinspector.avatar

// An avatar combines a color and an outline to create a unique avatar
open class Avatar(val id: Int, val imageRes: Int, val requiredLevel: Int) {

    companion object AvatarLookup{
        fun getBusAvatar(id: Int): BusAvatar {
            // The cast throws if the matched avatar, or the fallback first entry, is not a
            // BusAvatar.
            return findAvatar(id, AvatarCatalog.busAvatars) as BusAvatar
        }

        fun getUserAvatar(id: Int): Avatar {
            return findAvatar(id, AvatarCatalog.avatars)
        }

        // Falls back to the first avatar when no id matches.
        private fun findAvatar(id: Int, avatars: Array<out Avatar>): Avatar {
            // An empty list makes the fallback throw an index error.
            return avatars.find{a -> a.id == id} ?: avatars[0]
        }
    }
}
