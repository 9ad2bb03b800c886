@echo off
rem Stand-in of the Windows service script-domain: install, start, stop.
echo service-domain %1
