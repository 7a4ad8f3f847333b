package com.pelnenix.util;

import android.util.Log;

public class MemoryChecker {

    /**
     * This utility class method calculates the size of the bitmap passing in
     * to ensure that there is enough memory left to allocate the bitmap.
     * An error will be thrown if there is not enough memory allocated to the app
     * to allocate the bitmap.
     * @param width
     * @param height
     * @throws com.pelnenix.util.MemoryChecker.MemoryCheckError
     */
    public static void canAllocateBitmap(int width, int height) throws MemoryCheckError {
        // Every bitmap created is in the format ARGB_8888 (4 bytes are needed per pixel)
        long sizeInBytes = (long) width * height * 4;

        // The product is computed as a long and capped at Integer.MAX_VALUE, so a size too
        // large for an int fails the check.
        canAllocate((int) Math.min(sizeInBytes, Integer.MAX_VALUE));
    }

    /**
     * This utility class method calculates the approximate size of the string
     * passing in to ensure that there is enough memory left to allocate the string.
     * An error will be thrown if there is not enough memory allocated to the app
     * to allocate the string.
     * @param str
     * @throws com.pelnenix.util.MemoryChecker.MemoryCheckError
     */
    public static void canAllocateString(String str) throws MemoryCheckError {
        if (str != null) {
            // We can approximate the size of the string by allocating
            // 2 bytes per every character (unicode string) plus a fixed
            // overhead, aligned to a multiple of 8.
            int sizeInBytes = (45 + (2 * str.length())) / 8 * 8;
            canAllocate(sizeInBytes);
        }
    }

    /**
     * This method does the bulk of the work of calculating the available resources and
     * throwing an error if not enough memory is left.
     * @param sizeInBytes
     * @throws com.pelnenix.util.MemoryChecker.MemoryCheckError
     */
    private static void canAllocate(int sizeInBytes) throws MemoryCheckError {
        // Heap in use is the heap already committed minus its free part.
        int usedMemory = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        int availMemory = (int) Runtime.getRuntime().maxMemory() - usedMemory;
        // Only half of the remaining room up to the maximum heap may be claimed, keeping headroom
        // for other allocations.
        int safeMemory = availMemory / 2;

        // A request exactly equal to the safe size also fails.
        if (sizeInBytes >= safeMemory) {
            Log.w(MemoryChecker.class.getSimpleName(),
                  "size in bytes: " + sizeInBytes + ", available bytes: "
                  + availMemory + ", safe size in bytes: " + safeMemory);
            throw new MemoryCheckError();
        }
    }

    /**
     * This is a checked exception, so every caller must catch or declare it.
     */
    public static class MemoryCheckError extends Exception {
        public MemoryCheckError() {
            super("Approaching available memory limit. Bailing before OutOfMemoryException thrown.");
        }
    }
}
