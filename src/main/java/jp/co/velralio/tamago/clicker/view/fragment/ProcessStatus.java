/*
 * Names the stages of a process: started, processing, then success or failure.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

enum ProcessStatus {
    STARTED,
    PROCESSING,
    SUCCESSFUL,
    FAILED
}
