package com.drararix.aq.operations;

/**
 * Queue table operations; the session logs queue table creation under this
 * name.
 */
public class QueueTable {
}
