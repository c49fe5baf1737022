package com.evvavel.berrysearch.ui;

/**
 * Declared by FloatingService and not used yet: it has no members, since nothing calls any.
 */
public class UndoBarController {
}
