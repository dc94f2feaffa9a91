package wfr.com;

class AutoDeploy$1
{
}
