/*
 * hostime_jni: the native command channel of com.dorlerio.hostime.DorlerioService.
 * The host writes its command lines into a named pipe (FIFO) at the path in the environment
 * variable HOSTIME_PIPE, else /dev/hostime. A second pipe wakes a waiting thread when the channel closes.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <unistd.h>

static pthread_mutex_t channel_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t channel_left = PTHREAD_COND_INITIALIZER;
static int channel_fd = -1;
static int wake_fds[2] = { -1, -1 };
static int waiters = 0;

JNIEXPORT jint JNICALL Java_com_dorlerio_hostime_DorlerioService_nativeStartChannel(JNIEnv *env, jobject thiz)
{
	const char *path = getenv("HOSTIME_PIPE");
	int fd;

	if (path == NULL || path[0] == '\0')
	{
		path = "/dev/hostime";
	}
	if (mkfifo(path, 0666) != 0 && errno != EEXIST)
	{
		return -1;
	}
	/* opened for writing too, so that a host closing its end is never read as end of file */
	fd = open(path, O_RDWR | O_CLOEXEC);
	if (fd < 0)
	{
		return -1;
	}
	pthread_mutex_lock(&channel_lock);
	if (pipe(wake_fds) != 0)
	{
		pthread_mutex_unlock(&channel_lock);
		close(fd);
		return -1;
	}
	channel_fd = fd;
	pthread_mutex_unlock(&channel_lock);
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_dorlerio_hostime_DorlerioService_nativeWaitChannel(JNIEnv *env, jobject thiz)
{
	struct pollfd fds[2];
	int ret;

	pthread_mutex_lock(&channel_lock);
	if (channel_fd < 0)
	{
		pthread_mutex_unlock(&channel_lock);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "channel closed");
		return JNI_FALSE;
	}
	fds[0].fd = channel_fd;
	fds[0].events = POLLIN;
	fds[1].fd = wake_fds[0];
	fds[1].events = POLLIN;
	waiters++;
	pthread_mutex_unlock(&channel_lock);

	do
	{
		ret = poll(fds, 2, -1);
	} while (ret < 0 && errno == EINTR);

	pthread_mutex_lock(&channel_lock);
	waiters--;
	pthread_cond_broadcast(&channel_left);
	pthread_mutex_unlock(&channel_lock);

	if (ret < 0 || fds[1].revents != 0)
	{
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "channel closed");
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_dorlerio_hostime_DorlerioService_nativeReadChannel(JNIEnv *env, jobject thiz, jbyteArray buf)
{
	jsize size = (*env)->GetArrayLength(env, buf);
	jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
	int fd;
	ssize_t len;

	pthread_mutex_lock(&channel_lock);
	fd = channel_fd;
	pthread_mutex_unlock(&channel_lock);

	len = fd < 0 ? -1 : read(fd, bytes, size);
	(*env)->ReleaseByteArrayElements(env, buf, bytes, 0);
	return (jint) len;
}

JNIEXPORT void JNICALL Java_com_dorlerio_hostime_DorlerioService_nativeCloseChannel(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&channel_lock);
	if (channel_fd >= 0)
	{
		/* wake every waiting thread and let it leave before the descriptors go */
		if (write(wake_fds[1], "x", 1) == 1)
		{
			while (waiters > 0)
			{
				pthread_cond_wait(&channel_left, &channel_lock);
			}
		}
		close(channel_fd);
		close(wake_fds[0]);
		close(wake_fds[1]);
		channel_fd = -1;
		wake_fds[0] = wake_fds[1] = -1;
	}
	pthread_mutex_unlock(&channel_lock);
}
