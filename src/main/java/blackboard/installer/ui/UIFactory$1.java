package blackboard.installer.ui;
