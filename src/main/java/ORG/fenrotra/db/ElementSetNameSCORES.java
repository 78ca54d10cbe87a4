package ORG.fenrotra.db;

/**
 * Element set SCORES: the rank score of each record, as {1000: {1001: record number, 1002:
 * score}}. DbNewton passes the scores; without them only the record numbers come back.
 */
public class ElementSetNameSCORES extends ElementSetNameR
{
}
