/*
 * Extracts a zip archive into an emptied target directory and rejects any entry whose canonical
 * path falls outside it. Each file entry is read fully into memory. Short single-line contents
 * naming a shared library are held back as links instead of being written. Once the stream ends,
 * each held link follows any chain of other held links and is replaced by a copy of the final
 * file. One library under usr/lib is then deleted.
 */
package com.quarivio.downloader

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipUtils {
    fun unzip(zipFile: File, targetDir: File) {
        // Wiping first keeps the result from merging with an earlier extraction.
        if (targetDir.exists()) targetDir.deleteRecursively()
        targetDir.mkdirs()

        // Entries that hold only a library name are collected here and turned into copies afterwards.
        val symlinks = linkedMapOf<String, String>()
        // Path.startsWith compares whole name elements, so a sibling such as "target2" does not
        // count as inside "target".
        val rootPath = targetDir.canonicalFile.toPath()

        ZipInputStream(FileInputStream(zipFile)).use { input ->
            var entry: ZipEntry? = input.nextEntry

            while (entry != null) {
                val outFile = File(targetDir, entry.name)
                if (!outFile.canonicalFile.toPath().startsWith(rootPath)) {
                    throw IOException("zip_entry_outside_target|${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    val content = readEntryBytes(input)
                    if (looksLikeSymlinkTarget(content)) {
                        // The map is keyed by entry name in archive order, so a repeated name
                        // keeps only its last target.
                        symlinks[entry.name] = content.decodeToString().trim()
                    } else {
                        writeRegularFile(outFile, content, entry.name)
                    }
                }
                input.closeEntry()
                entry = input.nextEntry
            }
        }

        // Links are copied only after every regular file exists, because a target may appear later
        // in the archive than its link.
        for ((relPath, target) in symlinks) {
            materializeSymlink(targetDir, relPath, target, symlinks)
        }
        purgeShadowLibraries(File(targetDir, "usr"))
    }

    private fun readEntryBytes(input: ZipInputStream): ByteArray {
        val buffer = ByteArray(8192)
        val out = ByteArrayOutputStream()
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at the end of the current entry, not at the end of the archive.
            if (read <= 0) break
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    // A symlink stored as a plain file: short, single-line text naming a shared library.
    internal fun looksLikeSymlinkTarget(content: ByteArray): Boolean {
        if (content.isEmpty()) return false
        if (content.size >= 256) return false
        if (content.any { it == 0.toByte() }) return false
        val raw = content.decodeToString().trim()
        if (raw.isEmpty() || raw.contains('\n') || raw.contains('\r')) return false
        // For example, "libz.so.1\n" is 10 bytes, trims to "libz.so.1" and matches, while
        // "libz.txt" fails because ".so" is required.
        return raw.matches(Regex("lib[\\w.+-]*\\.so[\\w.+-]*"))
    }

    // Follows chained links until a path that is not itself a link, stopping on cycles.
    internal fun resolveFinalRegularFile(
        root: File,
        relPath: String,
        target: String,
        links: Map<String, String>,
    ): File {
        var currentFile = targetFile(root, relPath, target)
        val visited = linkedSetOf<String>()

        while (true) {
            // Backslashes become slashes so the lookup matches the archive's entry names. For a->b
            // and b->c, the loop returns c. For a cycle a->b->a, it stops when a path repeats.
            val currentRel = relativePath(root, currentFile)
            val nextTarget = links[currentRel] ?: break
            if (!visited.add(currentRel)) break
            currentFile = targetFile(root, currentRel, nextTarget)
        }
        return currentFile
    }

    private fun materializeSymlink(
        root: File,
        relPath: String,
        target: String,
        links: Map<String, String>,
    ) {
        if (shouldSkipSymlinkMaterialization(relPath)) return
        val outFile = File(root, relPath)
        outFile.parentFile?.mkdirs()
        // Any existing file at the link's path is removed before the copy.
        if (outFile.exists()) outFile.delete()

        val finalFile = resolveFinalRegularFile(root, relPath, target, links)
        // A chain that ends at a missing path or a directory aborts the whole extraction.
        if (!finalFile.isFile) {
            throw IllegalStateException("symlink_failed|$relPath->$target")
        }
        finalFile.copyTo(outFile, overwrite = true)
        if (relPath.endsWith(".so") || !relPath.contains('.')) {
            BinaryPermissions.makeExecutable(outFile)
        }
    }

    private fun targetFile(root: File, relPath: String, target: String): File {
        // Absolute targets are used as given. Relative ones resolve against the link's own
        // directory.
        if (target.startsWith("/")) return File(target)
        return File(File(root, relPath).parentFile, target)
    }

    private fun relativePath(root: File, file: File): String {
        return file.relativeTo(root).path.replace('\\', '/')
    }

    private fun writeRegularFile(outFile: File, content: ByteArray, entryName: String) {
        BufferedOutputStream(FileOutputStream(outFile)).use { it.write(content) }
        if (entryName.endsWith(".so") || !entryName.contains('.')) {
            BinaryPermissions.makeExecutable(outFile)
        }
    }

    internal fun purgeShadowLibraries(pythonHome: File) {
        // unzip passes targetDir/usr, so this removes usr/lib/liblzma.so. A failed delete is
        // ignored.
        File(pythonHome, "lib/liblzma.so").delete()
    }

    internal fun shouldSkipSymlinkMaterialization(relPath: String): Boolean {
        // This is the same file purgeShadowLibraries deletes, so a held link at this path is never
        // copied.
        return relPath == "usr/lib/liblzma.so"
    }
}
