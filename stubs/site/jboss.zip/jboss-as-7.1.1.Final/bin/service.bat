@echo off
rem Stand-in of the Windows service script: install, start, stop.
echo service %1
