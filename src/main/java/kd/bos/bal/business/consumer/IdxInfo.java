package kd.bos.bal.business.consumer;

/**
 * Column indexes of the temporary async-info rows that MoveAqDataTask reads.
 */
class IdxInfo {
    int idIdx;
    int billIdIdx;
    int ruleIdIdx;
    int idsDelIdx;
}
